// Stand-in for Media3's MimeTypes.normalizeMimeType under the readable name the app uses (library not served).
package common;

import androidx.media3.common.MimeTypes;

public final class MimeTypeUtil {
    private MimeTypeUtil() {}

    public static String normalize(String mimeType) {
        return MimeTypes.normalizeMimeType(mimeType);
    }
}
