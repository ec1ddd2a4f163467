// Stand-in for Media3's androidx.media3.extractor.text.SubtitleExtractor (library not served): keeps its samples and what it wrote out.
package androidx.media3.extractor.text;

import androidx.media3.common.C;
import androidx.media3.common.Format;

import java.util.ArrayList;
import java.util.List;

import parsing.StreamExtractor;

public class SubtitleExtractor implements StreamExtractor {
    public final SubtitleParser subtitleParser;
    public final Format format;
    public final List<Sample> samples = new ArrayList<>();
    public final List<Sample> written = new ArrayList<>();
    public long seekTimeUs = C.TIME_UNSET;

    public SubtitleExtractor(SubtitleParser subtitleParser, Format format) {
        this.subtitleParser = subtitleParser;
        this.format = format;
    }

    /**
     * Only records the sample, while Media3 writes its encoded cues to the extractor's
     * TrackOutput.
     */
    public void writeToOutput(Sample sample) {
        written.add(sample);
    }

    /** Encoded cues starting at timeUs. */
    public static final class Sample {
        public final long timeUs;
        public final byte[] data;

        public Sample(long timeUs, byte[] data) {
            this.timeUs = timeUs;
            this.data = data;
        }
    }
}
