// Stand-in for AndroidX appcompat's AppCompatDelegate (not served): only the night-mode members this app calls.
package androidx.appcompat.app;

public abstract class AppCompatDelegate {
    public static final int MODE_NIGHT_YES = 2;
    private static int defaultNightMode = -1;

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }

    public static void setDefaultNightMode(int mode) {
        defaultNightMode = mode;
    }
}
