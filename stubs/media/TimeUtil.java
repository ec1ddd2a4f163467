// Stand-in for Media3's Util.msToUs under the readable name the app uses (library not served).
package media;

public final class TimeUtil {
    private TimeUtil() {}

    /** Milliseconds to microseconds; C.TIME_UNSET stays as it is. */
    public static long msToUs(long timeMs) {
        return timeMs == Long.MIN_VALUE + 1 || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }
}
