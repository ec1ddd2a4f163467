// Stand-in for Media3's androidx.media3.common.util.BitmapUtil (library not served): only the members this app calls.
package androidx.media3.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public final class BitmapUtil {
    private BitmapUtil() {}

    public static Bitmap decode(byte[] data, int length, BitmapFactory.Options options) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
        if (bitmap == null) {
            throw new IOException("Could not decode image data");
        }
        return bitmap;
    }
}
