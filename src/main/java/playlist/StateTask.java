/*
 * Carries one boolean to apply when run. In kind 0 it may refresh the playlist of the
 * ManifestRequester behind a ShellAdapter. In kind 1 it updates the player's skipSilenceEnabled
 * and notifies the player's listeners.
 */
package playlist;

import app.tv.web.ShellAdapter;

import java.io.IOException;

import player.ComponentListener;
import player.PlayerEvent;
import player.PlayerImpl;

import callback.ResultHolder;

import session.SessionHolder;

import hls.PlaylistInfo;

import com.google.common.base.Preconditions;

/**
 * kind 0 refreshes the playlist and kind 1 sets skipSilenceEnabled. The type of target follows kind,
 * and the casts in run rely on that pairing.
 */
public final class StateTask implements Runnable {
    public final boolean enabled;
    public final int kind;
    public final Object target;

    /**
     * The exception is not stored; only the adapter and the flag are kept.
     */
    public StateTask(ShellAdapter shellAdapter, IOException exception, boolean enabled) {
        this.kind = 0;
        this.target = shellAdapter;
        this.enabled = enabled;
    }

    public final void run() {
        int kind = this.kind;
        boolean enabled = this.enabled;
        Object target = this.target;
        switch (kind) {
            case 0:
                ManifestRequester manifestRequester = (ManifestRequester) ((ShellAdapter) target).delegate;
                ((PlaylistInfo) manifestRequester.playlistInfo.value).getClass();
                PlaylistInfo playlistInfo = (PlaylistInfo) manifestRequester.playlistInfo.value;
                Preconditions.checkState(playlistInfo.ready);
                // A refresh starts only when enabled is true and no request is pending; otherwise
                // the task does nothing.
                if (enabled && playlistInfo.pendingRequest == null) {
                    playlistInfo.refresh();
                    return;
                }
                return;
            default:
                // The holder's value must be a ComponentListener, because its player is the one
                // that receives the setting.
                SessionHolder sessionHolder = (SessionHolder) ((ResultHolder) target).value;
                ComponentListener listener = (ComponentListener) sessionHolder;
                PlayerImpl playerImpl = listener.player;
                // Listeners get message 23 only when the value really changes, so setting the same
                // value again sends nothing.
                if (playerImpl.skipSilenceEnabled != enabled) {
                    playerImpl.skipSilenceEnabled = enabled;
                    playerImpl.listeners.sendMessage(23, new PlayerEvent(1, enabled));
                    return;
                }
                return;
        }
    }

    public StateTask(ResultHolder resultHolder, boolean enabled) {
        this.kind = 1;
        this.target = resultHolder;
        this.enabled = enabled;
    }
}
