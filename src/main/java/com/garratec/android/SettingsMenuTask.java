/*
 * Runnable behind the subtitle size and style dropdowns. It opens an options dialog titled
 * "Tamanhos" for kind 0 or "Estilos" for any other kind, preselecting the stored index. It then
 * hands the dialog a PreferenceSelectionListener of the same kind, built with the same
 * preferences, options and labels, so each choice is written back to the key that was read.
 */
package com.garratec.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.List;

public final class SettingsMenuTask implements Runnable {
    public final int kind;
    public final Activity activity;
    public final List options;
    public final SharedPreferences preferences;
    public final TextView[] labels;
    public final PlayerView playerView;
    public final ExoPlayer player;

    public SettingsMenuTask(int kind, Activity activity, SharedPreferences preferences, ExoPlayer player, PlayerView playerView, List options, TextView[] labels) {
        this.kind = kind;
        this.activity = activity;
        this.options = options;
        this.preferences = preferences;
        this.labels = labels;
        this.playerView = playerView;
        this.player = player;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // With no saved size, index 2 is preselected.
                PlayerUtils.showOptionsDialog(activity, "Tamanhos", options, preferences.getInt("size", 2), new PreferenceSelectionListener(0, activity, preferences, player, playerView, options, labels));
                break;
            default:
                // With no saved style, index 0 is preselected.
                PlayerUtils.showOptionsDialog(activity, "Estilos", options, preferences.getInt("style", 0), new PreferenceSelectionListener(1, activity, preferences, player, playerView, options, labels));
                break;
        }
    }
}
