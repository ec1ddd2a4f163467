// Stand-in for Media3's extractor.text.CuesWithTiming under the readable name the app uses (library not served): cues with their start and duration.
package subtitles;

import androidx.media3.common.C;

import java.util.List;

public class SubtitleEntry {
    public final List<?> cues;
    public final long startTimeUs;
    public final long durationUs;
    public final long endTimeUs;

    public SubtitleEntry(List<?> cues, long startTimeUs, long durationUs) {
        this.cues = cues;
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
        this.endTimeUs = startTimeUs == C.TIME_UNSET || durationUs == C.TIME_UNSET ? C.TIME_UNSET : startTimeUs + durationUs;
    }
}
