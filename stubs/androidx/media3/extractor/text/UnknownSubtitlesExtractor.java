// Stand-in for Media3's androidx.media3.extractor.text.UnknownSubtitlesExtractor (library not served): remembers the unsupported format.
package androidx.media3.extractor.text;

import androidx.media3.common.Format;

import parsing.StreamExtractor;

public class UnknownSubtitlesExtractor implements StreamExtractor {
    public final Format format;

    public UnknownSubtitlesExtractor(Format format) {
        this.format = format;
    }
}
