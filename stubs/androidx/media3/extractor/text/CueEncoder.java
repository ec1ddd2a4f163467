// Stand-in for Media3's androidx.media3.extractor.text.CueEncoder (library not served): cues and their duration as bytes.
package androidx.media3.extractor.text;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class CueEncoder {
    /** The duration, then one cue per line (its text form), in UTF-8. */
    public byte[] encode(List<?> cues, long durationUs) {
        StringBuilder out = new StringBuilder().append(durationUs);
        for (Object cue : cues) out.append('\n').append(cue);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }
}
