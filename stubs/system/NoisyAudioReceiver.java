// Stand-in for Media3's AudioBecomingNoisyManager.AudioBecomingNoisyReceiver (library not served): on "audio becoming noisy" it posts DispatchTask 6 to its handler.
package system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.task.DispatchTask;
import diskcache.Editor;
import player.ComponentListener;
import util.HandlerWrapper;

public class NoisyAudioReceiver extends BroadcastReceiver {
    /** The manager (diskcache.Editor mode 2); its written flag is receiverRegistered. */
    public final Editor state;
    public final HandlerWrapper handler;
    public final ComponentListener owner;

    public NoisyAudioReceiver(Editor state, HandlerWrapper handler, ComponentListener owner) {
        this.state = state;
        this.handler = handler;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            handler.post(new DispatchTask(6, this));
        }
    }
}
