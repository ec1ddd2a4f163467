// Stand-in for AndroidX core's FontsContractCompat.FontInfo (library not served), under the readable name the code uses.
package fonts;

import android.net.Uri;

public class FontResult {
    public final Uri uri;
    public final int resultCode;

    public FontResult(Uri uri, int resultCode) {
        this.uri = uri;
        this.resultCode = resultCode;
    }
}
