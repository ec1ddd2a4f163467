// Stand-in for Media3's DefaultRenderersFactory under the readable name the app uses (library not served): keeps its flag.
package player;

import android.content.Context;
import androidx.media3.exoplayer.RenderersFactory;

public final class RendererSetup implements RenderersFactory {
    public final Context context;
    public boolean decoderFallback;

    public RendererSetup(Context context) {
        this.context = context;
    }
}
