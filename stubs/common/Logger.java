// Stand-in for Media3's util.Log (library not served), under the readable name the code uses: writes to android.util.Log.
package common;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
