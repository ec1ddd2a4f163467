// Stand-in for Media3's androidx.media3.extractor.text.SubtitleParser (library not served): only the members the app calls.
package androidx.media3.extractor.text;

import androidx.media3.common.Format;

public interface SubtitleParser {
    interface Factory {
        boolean supportsFormat(Format format);

        SubtitleParser create(Format format);
    }
}
