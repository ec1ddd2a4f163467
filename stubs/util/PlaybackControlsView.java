// Stand-in for Media3's Clock (library not served): only createHandler, which wraps a framework Handler.
package util;

import android.os.Handler;
import android.os.Looper;

public class PlaybackControlsView {
    public HandlerWrapper createHandler(Looper looper, Handler.Callback callback) {
        return new HandlerWrapper(new Handler(looper, callback));
    }
}
