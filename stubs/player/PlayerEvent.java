// Stand-in for Media3's ListenerSet.Event lambda the player sends (library not served): kind 1 tells a listener that skip-silence changed.
package player;

import androidx.media3.common.Player;

import java.util.function.Consumer;

public class PlayerEvent implements Consumer<Object> {
    public final int kind;
    public final boolean value;

    public PlayerEvent(int kind, boolean value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void accept(Object listener) {
        if (kind == 1) {
            ((Player.Listener) listener).onSkipSilenceEnabledChanged(value);
        }
    }
}
