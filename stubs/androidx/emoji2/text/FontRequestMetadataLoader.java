// Stand-in for AndroidX emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader (library not served): only the members the bundled library pieces use.
package androidx.emoji2.text;

import android.content.Context;

import callbacks.LoadCallback;
import fonts.FontResult;
import provider.FontProviderHelper;

public class FontRequestMetadataLoader {
    public final Object lock = new Object();
    public LoadCallback callback;
    public FontProviderHelper fontProviderHelper = new FontProviderHelper();
    public Context context;
    /** What the font provider answered; retrieveFontInfo returns it. */
    public FontResult fontInfo;
    public int cleanUps;

    public FontResult retrieveFontInfo() {
        return fontInfo;
    }

    /** Ends the load: the callback is dropped. */
    public void cleanUp() {
        synchronized (lock) {
            callback = null;
        }
        cleanUps++;
    }
}
