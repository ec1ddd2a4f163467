// Stand-in for Media3's util.HandlerWrapper / SystemHandlerWrapper (library not served): a Handler with the calls the library pieces make.
package util;

import android.os.Handler;

import common.PooledMessage;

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

    public PooledMessage obtainMessage(int what, Object obj) {
        return new PooledMessage(handler.obtainMessage(what, obj));
    }

    public PooledMessage obtainMessage(int what, int arg1, int arg2) {
        return new PooledMessage(handler.obtainMessage(what, arg1, arg2));
    }
}
