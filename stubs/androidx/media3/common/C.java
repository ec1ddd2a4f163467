// Stand-in for Media3's androidx.media3.common.C (library not served): only the constants this app uses.
package androidx.media3.common;

import java.util.UUID;

/**
 * Keeps only a few of Media3's constants, each with the value the library gives it.
 */
public final class C {
    private C() {}
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int LENGTH_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;
    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int TRACK_TYPE_IMAGE = 4;
    public static final int SELECTION_FLAG_FORCED = 2;
    public static final int ROLE_FLAG_CAPTION = 64;
    public static final int FORMAT_HANDLED = 4;
    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
}
