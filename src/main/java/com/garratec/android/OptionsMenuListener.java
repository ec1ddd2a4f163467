/*
 * Receives the index chosen in MenuAction's playback submenu and opens the matching second dialog:
 * video quality, speed or resize mode. The speed and resize dialogs preselect the current value.
 * They pass a SelectionCallback of kind 0 or 1 that holds the same array, so the index picked
 * there maps back to a value.
 */
package com.garratec.android;

import android.app.Activity;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.function.IntConsumer;

public final class OptionsMenuListener implements IntConsumer {
    public final PlayerControlsController state;

    public OptionsMenuListener(PlayerControlsController state) {
        this.state = state;
    }

    @Override
    public final void accept(int optionIndex) {
        final PlayerControlsController state = this.state;
        final PlayerView playerView = state.view;
        final ExoPlayer player = state.player;
        final Activity activity = state.activity;

        // The checks are separate ifs. An index outside 0 to 2 does nothing.
        if (optionIndex == 0) {
            // 2 = video track type (quality selection)
            PlayerUtils.showTrackDialog(activity, player, 2);
        }
        if (optionIndex == 1) {
            float[] speeds = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
            ArrayList<String> labels = new ArrayList<>();
            // Defaults to 1.0x when the current speed isn't listed, for example 1.1.
            int selectedIndex = 1;
            for (int i = 0; i < speeds.length; i++) {
                // Labels come from float-to-string conversion: "0.75x", "1.0x", "2.0x".
                labels.add(speeds[i] + "x");
                if (speeds[i] == player.getPlaybackParameters().speed) {
                    selectedIndex = i;
                }
            }
            PlayerUtils.showOptionsDialog(activity, "Velocidade", labels, selectedIndex,
                    new SelectionCallback(state, speeds, 0));
        }
        if (optionIndex == 2) {
            // This array's order must match modeLabels, because the chosen index is used to look
            // up the mode.
            int[] modes = {0, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};
            // Any mode other than fill or zoom preselects "Original".
            int selectedIndex = playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FILL ? 1
                    : (playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? 2 : 0);
            String[] modeLabels = {"Original", "Preencher", "Zoom"};
            ArrayList<String> modeLabelList = new ArrayList<>(3);
            for (String label : modeLabels) {
                modeLabelList.add(Objects.requireNonNull(label));
            }
            PlayerUtils.showOptionsDialog(activity, "Proporcao",
                    Collections.unmodifiableList(modeLabelList),
                    selectedIndex,
                    new SelectionCallback(state, modes, 1));
        }
    }
}
