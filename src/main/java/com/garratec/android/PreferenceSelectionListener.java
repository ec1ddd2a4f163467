/*
 * Receives the option index chosen in a subtitle settings dialog. It saves the index under "size"
 * for kind 0 and under "style" for any other kind. It then shows the chosen text on the dropdown
 * label and applies the subtitle style to the player again. `which` must be a valid index into
 * `options`.
 */
package com.garratec.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.List;
import java.util.function.IntConsumer;

public final class PreferenceSelectionListener implements IntConsumer {
    public final int kind;
    public final SharedPreferences preferences;
    public final TextView[] labels;
    public final List options;
    public final PlayerView playerView;
    public final ExoPlayer player;

    public PreferenceSelectionListener(int kind, Activity activity, SharedPreferences preferences, ExoPlayer player, PlayerView playerView, List options, TextView[] labels) {
        this.kind = kind;
        this.preferences = preferences;
        this.labels = labels;
        this.options = options;
        this.playerView = playerView;
        this.player = player;
    }

    @Override
    public void accept(int which) {
        switch (kind) {
            case 0:
                // apply() writes the preference to disk in the background while updating the
                // in-memory value at once.
                preferences.edit().putInt("size", which).apply();
                // Choosing option "Grande" sets the label to "Grande  ▴". Index 0 of the labels
                // array is read only when this runs, so the caller can fill that slot later.
                labels[0].setText(((String) options.get(which)) + "  ▴");
                PlayerUtils.applySubtitleStyle(playerView, player);
                break;
            default:
                preferences.edit().putInt("style", which).apply();
                labels[0].setText(((String) options.get(which)) + "  ▴");
                PlayerUtils.applySubtitleStyle(playerView, player);
                break;
        }
    }
}
