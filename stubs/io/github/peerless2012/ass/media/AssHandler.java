// Stand-in for ass-media's io.github.peerless2012.ass.media.AssHandler (library not served): listens to the player it is
// bound to and keeps the fonts it is given (no rendering).
package io.github.peerless2012.ass.media;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import io.github.peerless2012.ass.media.type.AssRenderType;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AssHandler implements Player.Listener {
    public final AssRenderType renderType;
    public final AssHandlerConfig config;
    private final Map<String, byte[]> fonts = Collections.synchronizedMap(new LinkedHashMap<>());
    private ExoPlayer player;
    private boolean released;

    public AssHandler(AssRenderType renderType, AssHandlerConfig config) {
        this.renderType = renderType;
        this.config = config;
    }

    public void init(ExoPlayer player) {
        if (released) return;
        this.player = player;
        player.addListener(this);
    }

    public void addFont(String name, byte[] data) {
        if (!released) fonts.put(name, data);
    }

    /** The fonts added so far, by name. */
    public Map<String, byte[]> getFonts() {
        synchronized (fonts) {
            return new LinkedHashMap<>(fonts);
        }
    }

    public void release() {
        if (released) return;
        released = true;
        if (player != null) player.removeListener(this);
        player = null;
        fonts.clear();
    }
}
