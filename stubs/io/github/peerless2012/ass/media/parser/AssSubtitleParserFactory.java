// Stand-in for ass-media's AssSubtitleParserFactory (library not served): holds its handler; parses nothing.
package io.github.peerless2012.ass.media.parser;

import io.github.peerless2012.ass.media.AssHandler;

public class AssSubtitleParserFactory {
    public final AssHandler assHandler;

    public AssSubtitleParserFactory(AssHandler assHandler) {
        this.assHandler = assHandler;
    }
}
