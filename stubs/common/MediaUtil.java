// Stand-in for Media3's util.Util / UriUtil statics (library not served): only the members the bundled library pieces call.
package common;

import android.net.Uri;

import java.net.URI;

public final class MediaUtil {
    /** Device, model, manufacturer and SDK level, as Media3's Util.DEVICE_DEBUG_INFO. */
    public static final String deviceInfo = deviceInfo();

    // Outside Android (plain JVM tests) Build cannot load; the class must still load there.
    private static String deviceInfo() {
        try {
            return android.os.Build.DEVICE + ", " + android.os.Build.MODEL + ", " + android.os.Build.MANUFACTURER
                    + ", " + android.os.Build.VERSION.SDK_INT;
        } catch (LinkageError e) {
            return "";
        }
    }

    /** Logs a warning (Media3's Log.w). */
    public static void warn(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    private MediaUtil() {}

    /** Index 0 is the position of the scheme's colon, or -1 for a relative reference. */
    public static int[] uriIndices(String uri) {
        int end = uri.length();
        for (char c : new char[] {'/', '?', '#'}) {
            int i = uri.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        int colon = uri.indexOf(':');
        return new int[] {colon > 0 && colon < end ? colon : -1};
    }

    /** Resolves a reference against a base URI (RFC 3986). */
    public static Uri resolveUri(String base, String reference) {
        return Uri.parse(URI.create(base).resolve(reference).toString());
    }

    public static long constrain(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
    public static int divideRoundingUp(int numerator, int denominator) {
        return (numerator + denominator - 1) / denominator;
    }

    /** Index of the last element at or below value (the first of equal ones when inclusive), or -1. */
    public static int binarySearchFloor(long[] array, long value, boolean inclusive) {
        int index = java.util.Arrays.binarySearch(array, value);
        if (index < 0) {
            return -(index + 2);
        }
        while (index > 0 && array[index - 1] == value) {
            index--;
        }
        return inclusive ? index : index - 1;
    }

    public static String fourCcToString(int fourCc) {
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            chars[i] = (char) ((fourCc >> (24 - 8 * i)) & 255);
        }
        return new String(chars);
    }

    public static android.os.Looper getCurrentOrMainLooper() {
        android.os.Looper looper = android.os.Looper.myLooper();
        return looper != null ? looper : android.os.Looper.getMainLooper();
    }
}
