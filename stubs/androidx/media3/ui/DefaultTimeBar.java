// Stand-in for Media3's androidx.media3.ui.DefaultTimeBar (library not served): only the members the bundled library pieces call.
package androidx.media3.ui;

import android.content.Context;
import android.view.View;

public class DefaultTimeBar extends View {
    public boolean scrubbing;
    public boolean lastStopCanceled;

    public DefaultTimeBar(Context context) {
        super(context);
    }

    public void stopScrubbing(boolean canceled) {
        scrubbing = false;
        lastStopCanceled = canceled;
    }
}
