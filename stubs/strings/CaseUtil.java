// Stand-in for Media3's Util.toUpperInvariant (library not served), under the readable name the code uses.
package strings;

import java.util.Locale;

public final class CaseUtil {
    private CaseUtil() {}

    public static String toUpperInvariant(String text) {
        return text == null ? null : text.toUpperCase(Locale.US);
    }
}
