// Stand-in for Media3's upstream.Loader (library not served): only the members the bundled library pieces call.
package loader;

import android.os.SystemClock;

public class LoadRunner {
    /** Retry type 2 (DONT_RETRY): the loader gives the load up. */
    public static final RetryAction NO_RETRY = new RetryAction(2, -9223372036854775807L);

    public LoadTask current;
    public LoadCallback callback;
    public boolean released;

    /** Remembers the load and its callback; the caller drives the callback. Returns the start time. */
    public long startLoading(LoadTask loadable, LoadCallback callback, int defaultMinRetryCount) {
        this.current = loadable;
        this.callback = callback;
        return SystemClock.elapsedRealtime();
    }

    public void release(Object releaseCallback) {
        released = true;
        current = null;
    }
}
