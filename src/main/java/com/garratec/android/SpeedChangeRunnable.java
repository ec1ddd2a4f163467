/*
 * Applies a float to one of two targets. Kind 0 sets the playback speed of a PlaybackActivity's
 * player and closes its sheet. Any other kind writes the value as the frame rate of a
 * FrameRateListener's current format and notifies it.
 */
package com.garratec.android;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlayer;

public final class SpeedChangeRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final float speed;

    public SpeedChangeRunnable(Object target, float speed, int kind) {
        this.kind = kind;
        this.target = target;
        this.speed = speed;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // For kind 0, target must be a PlaybackActivity, and for other kinds a
                // FrameRateListener, or the cast throws.
                PlaybackActivity activity = (PlaybackActivity) target;
                ExoPlayer player = activity.player;
                if (player != null) {
                    PlaybackParameters current = player.getPlaybackParameters();
                    // The current pitch is kept, so only the speed changes. The sheet is dismissed
                    // even when there is no player.
                    player.setPlaybackParameters(new PlaybackParameters(speed, current.pitch));
                }
                activity.dpConverter.dismissSheet();
                return;
            }
            default: {
                video.FormatState holder = ((video.FrameRateListener) target).output.state;
                // Format is immutable, so a rebuilt copy with the new frame rate replaces
                // holder.format before onFormatChanged runs and sees it.
                Format.Builder builder = holder.format.buildUpon();
                builder.setFrameRate(speed);
                holder.format = builder.build();
                holder.onFormatChanged();
                return;
            }
        }
    }
}
