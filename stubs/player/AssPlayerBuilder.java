// Stand-in for Media3's ExoPlayer.Builder under the readable name the app uses (library not served).
package player;

import android.content.Context;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;

public final class AssPlayerBuilder extends ExoPlayer.Builder {
    public AssPlayerBuilder(Context context, RenderersFactory renderersFactory) {
        super(context, renderersFactory);
    }
}
