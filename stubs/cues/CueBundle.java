// Stand-in for Media3's CueGroup (library not served): the cues and their time.
package cues;

import java.util.List;

public class CueBundle {
    public final List cues;
    public final long presentationTimeUs;

    public CueBundle(List cues, long presentationTimeUs) {
        this.cues = cues;
        this.presentationTimeUs = presentationTimeUs;
    }
}
