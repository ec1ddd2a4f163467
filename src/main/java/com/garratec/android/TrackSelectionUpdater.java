/*
 * Runnable that refreshes the controls after a track choice. It writes the selected track's
 * description for `index` into the dropdown label and applies the subtitle style again. When the
 * previous and next style buttons exist, it also enables or dims them according to whether the
 * current subtitles can be styled.
 */
package com.garratec.android;

import android.app.Activity;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public final class TrackSelectionUpdater implements Runnable {
    public final TextView[] dropdownLabels;
    public final ExoPlayer player;
    public final int index;
    public final PlayerView playerView;
    public final TextView[] previousButtons;
    public final TextView[] nextButtons;

    public TrackSelectionUpdater(int index, Activity activity, ExoPlayer player, PlayerView playerView, TextView[] dropdownLabels, TextView[] previousButtons, TextView[] nextButtons) {
        this.dropdownLabels = dropdownLabels;
        this.player = player;
        this.index = index;
        this.playerView = playerView;
        this.previousButtons = previousButtons;
        this.nextButtons = nextButtons;
    }

    @Override
    public void run() {
        TextView[] labels = this.dropdownLabels;
        ExoPlayer exoPlayer = this.player;
        // The "  ▴" suffix matches the dropdown labels set by PreferenceSelectionListener.
        labels[0].setText(PlayerUtils.describeSelectedTrack(exoPlayer, this.index) + "  ▴");
        PlayerUtils.applySubtitleStyle(this.playerView, exoPlayer);
        TextView[] previous = this.previousButtons;
        // Only the previous slot is checked, so the next slot must be filled whenever the previous
        // one is. Both slots are read when this runs, not when the task was created.
        if (previous[0] != null) {
            boolean canStyle = PlayerUtils.canStyleSubtitles(exoPlayer);
            previous[0].setEnabled(canStyle);
            TextView[] next = this.nextButtons;
            next[0].setEnabled(canStyle);
            // Disabled buttons are drawn at 45% opacity, enabled ones at full opacity.
            previous[0].setAlpha(canStyle ? 1.0f : 0.45f);
            next[0].setAlpha(canStyle ? 1.0f : 0.45f);
        }
    }
}
