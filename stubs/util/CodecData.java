// Stand-in for the Media3 MIME predicate the mp4 track filter uses (library not served): a type is excluded when it is in EXCLUDED.
package util;

import java.util.HashSet;
import java.util.Set;

public final class CodecData {
    public static final Set<String> EXCLUDED = new HashSet<>();
    public static final byte[] BYTES = new byte[0];

    private CodecData() {
    }

    public static boolean isExcluded(String mimeType) {
        return mimeType != null && EXCLUDED.contains(mimeType);
    }
}
