// Stand-in for Media3's SystemHandlerWrapper under the readable name the app uses (library not served).
package common;

import android.os.Handler;

public final class LooperHandler {
    public final Handler handler;

    public LooperHandler(Handler handler) {
        this.handler = handler;
    }

    public PooledMessage obtainMessage(int what, Object obj) {
        return new PooledMessage(handler.obtainMessage(what, obj));
    }

    public PooledMessage obtainMessage(int what, int arg1, int arg2) {
        return new PooledMessage(handler.obtainMessage(what, arg1, arg2));
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
