// Stand-in for AndroidX core ViewCompat's static view map (library not served), under the readable name the code uses.
package compat;

import java.util.WeakHashMap;

public final class ViewTags {
    public static final WeakHashMap tags = new WeakHashMap();

    private ViewTags() {}
}
