package playback;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Merged app task. Kind 2 is entry 0 of a track list ("Desligadas" for text, "Automatico"
 * otherwise): it drops every override of the track type and lets the player choose again. Text
 * is switched off; any other type is switched back on.
 */
public final class TrackResetAction implements Runnable {
    public final ExoPlayer player;
    public final int trackType;
    public final int kind;

    public TrackResetAction(ExoPlayer player, int trackType, int kind) {
        this.player = player;
        this.trackType = trackType;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .clearOverridesOfType(trackType)
                        .setTrackTypeDisabled(trackType, trackType == C.TRACK_TYPE_TEXT)
                        .build());
                return;
            }
        }
    }
}
