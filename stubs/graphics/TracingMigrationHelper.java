// Stand-in for AndroidX core's TypefaceCompat implementation (library not served), under the readable name the code uses.
package graphics;

import android.content.Context;
import android.graphics.Typeface;

import fonts.FontResult;

public class TracingMigrationHelper {
    public static final TracingMigrationHelper impl = new TracingMigrationHelper();

    /** Builds a typeface from the first font's file, or null when there is no readable file. */
    public Typeface createFromFontInfo(Context context, FontResult[] fonts, int style) {
        if (fonts.length == 0 || fonts[0].uri == null || fonts[0].uri.getPath() == null) return null;
        try {
            return Typeface.createFromFile(fonts[0].uri.getPath());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
