package com.garratec.android;

import android.media.MediaDrm;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's MediaDrm, as the host gives it: Widevine is supported unless a test takes it away. */
@Implements(MediaDrm.class)
public class WidevineDevice {
    static boolean supported = true;

    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return supported && uuid.equals(UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"));
    }
}
