// Stand-in for Media3's C (the DRM scheme ids) under the readable name the app uses (library not served).
package common;

import java.util.UUID;

public final class MediaConstants {
    private MediaConstants() {}

    public static final UUID WIDEVINE_UUID = androidx.media3.common.C.WIDEVINE_UUID;
}
