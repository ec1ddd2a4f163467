// Stand-in for AndroidX core's ContextCompat.getSystemService (library not served), under the readable name the code uses.
package compat;

import android.content.Context;

public final class ContextServices {
    private ContextServices() {}

    public static <T> T getService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }
}
