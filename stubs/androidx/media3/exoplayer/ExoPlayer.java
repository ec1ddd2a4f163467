// Stand-in for Media3's androidx.media3.exoplayer.ExoPlayer (library not served): only the members this app calls.
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.common.Player;
import com.google.common.base.Supplier;

public interface ExoPlayer extends Player {
    long getSeekBackIncrement();

    long getSeekForwardIncrement();

    class Builder {
        public final Context context;
        public final RenderersFactory renderersFactory;
        public boolean built;
        public long seekBackMs = 5000;
        public long seekForwardMs = 15000;
        public Supplier<?> loadControlSupplier;
        public Supplier<?> sourceFactorySupplier;

        public Builder(Context context) {
            // Leaves renderersFactory null, where Media3 supplies a DefaultRenderersFactory.
            this(context, null);
        }

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }
    }
}
