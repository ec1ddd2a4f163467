// Stand-in for Media3's Assertions under the readable name the app uses (library not served).
package util;

public final class Checks {
    private Checks() {}

    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }
}
