// Stand-in for Media3's util.HandlerWrapper / SystemHandlerWrapper (library not served): a Handler with the calls the library pieces make.
package util;

import android.os.Handler;

public class HandlerWrapper {
    public final Handler handler;

    public HandlerWrapper(Handler handler) {
        this.handler = handler;
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    /** Same as post: runs the runnable on the handler's thread. */
    public boolean dispatch(Runnable runnable) {
        return handler.post(runnable);
    }

    /** Drops every pending callback and message. */
    public void clear() {
        handler.removeCallbacksAndMessages(null);
    }
}
