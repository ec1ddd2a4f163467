// Stand-in for ass-media's AssPlayer.kt helpers (library not served): no MKV/ASS extractor swap is made.
package io.github.peerless2012.ass.media.kt;

import extract.ExtractorSource;
import io.github.peerless2012.ass.media.AssHandler;
import io.github.peerless2012.ass.media.parser.AssSubtitleParserFactory;
import parsing.StreamExtractor;
import parsing.StreamExtractorFactory;

public final class AssPlayerKt {
    private AssPlayerKt() {}

    /** Returns the factory it is given. */
    public static ExtractorSource withAssMkvSupport(ExtractorSource factory, AssSubtitleParserFactory parserFactory, AssHandler handler) {
        return factory;
    }

    /** Body of the factory withAssMkvSupport builds: the delegate's extractors. */
    public static StreamExtractor[] a(StreamExtractorFactory factory, AssSubtitleParserFactory parserFactory, AssHandler handler)
            throws IllegalAccessException {
        return factory.createExtractors();
    }
}
