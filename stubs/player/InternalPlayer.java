// Stand-in for Media3's ExoPlayerImplInternal under the readable name the app uses (library not served): a handler on the
// application looper that acknowledges source-list updates and starts loads.
package player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import common.LooperHandler;

public final class InternalPlayer implements Handler.Callback {
    public static final int MSG_PREPARE = 0;
    public static final int MSG_SET_MEDIA_SOURCES = 17;
    public final PlayerImpl player;
    public final LooperHandler handler;
    /** The analytics collector (DispatchTask kind 17 sends through it). */
    public analytics.EventCollector analytics = new analytics.EventCollector();

    public InternalPlayer(PlayerImpl player, Looper looper) {
        this.player = player;
        this.handler = new LooperHandler(new Handler(looper, this));
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_PREPARE:
                player.startLoad();
                return true;
            case MSG_SET_MEDIA_SOURCES:
                player.pendingAcks = Math.max(0, player.pendingAcks - 1);
                return true;
            default:
                return false;
        }
    }

    public void release() {
        handler.handler.removeCallbacksAndMessages(null);
    }
}
