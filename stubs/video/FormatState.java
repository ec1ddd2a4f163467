// Stand-in for an unidentified Media3 class holding the current output Format (shortened e2.z_2 in SpeedChangeRunnable; library not served).
package video;

import androidx.media3.common.Format;

public class FormatState {
    public Format format;
    /** How many times the format was replaced and announced. */
    public int changes;

    /** Announces that format was replaced. */
    public void onFormatChanged() {
        changes++;
    }
}
