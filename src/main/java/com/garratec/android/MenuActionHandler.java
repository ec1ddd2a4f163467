/*
 * Carries out a player control choice by its enum ordinal. 0 finishes the activity. 1 and 2
 * dismiss any open sheet and open the track dialog with type 1 or 3. 3 builds the playback
 * settings sheet. 4 restarts with the stored episode JSON. 5 flips the screen orientation. Higher
 * ordinals do nothing, and actions that need a player return quietly when it is null.
 */
package com.garratec.android;

import android.app.Dialog;
import android.widget.LinearLayout;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class MenuActionHandler implements Consumer<PlayerControlType> {
    public final PlaybackActivity activity;
    public final JSONObject json;

    public MenuActionHandler(PlaybackActivity activity, JSONObject json) {
        this.activity = activity;
        this.json = json;
    }

    @Override
    public final void accept(PlayerControlType control) {
        int defaultPos = PlaybackActivity.DEFAULT_POSITION;
        int ordinal = control.ordinal();
        PlaybackActivity activity = this.activity;
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 3) {
                        if (ordinal != 4) {
                            if (ordinal != 5) return;
                            // Configuration orientation 2 is landscape. In that case it requests 7
                            // (sensor portrait), otherwise 6 (sensor landscape), so each press
                            // swaps between the two.
                            activity.setRequestedOrientation(activity.getResources().getConfiguration().orientation == 2 ? 7 : 6);
                        } else {
                            JSONObject json = this.json;
                            // json is optional, and a handler built without an episode ignores
                            // ordinal 4.
                            if (json == null) {
                                return;
                            }
                            activity.restartWithEpisode(json, false);
                        }
                    } else {
                        if (activity.player == null) return;
                        // Rows are Qualidade, Velocidade (showing the current speed, such as
                        // "1.5x") and Proporcao, with Janela flutuante added only on devices that
                        // report picture-in-picture. The rows run PlaybackMenuRunnable kinds 0 to
                        // 3 in that order.
                        LinearLayout layout = activity.dpConverter.createColumn();
                        layout.addView(activity.dpConverter.createMenuRow("Qualidade", null, new PlaybackMenuRunnable(activity, 0)));
                        layout.addView(activity.dpConverter.createMenuRow("Velocidade", activity.player.getPlaybackParameters().speed + "x", new PlaybackMenuRunnable(activity, 1)));
                        layout.addView(activity.dpConverter.createMenuRow("Proporcao", null, new PlaybackMenuRunnable(activity, 2)));
                        if (activity.getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
                            layout.addView(activity.dpConverter.createMenuRow("Janela flutuante", null, new PlaybackMenuRunnable(activity, 3)));
                        }
                        Dialog dialog = activity.dpConverter.showSheet("Reproducao", layout);
                        // With a null window, the inset setup is skipped but the sheet stays
                        // shown.
                        if (dialog.getWindow() == null) return;
                        PlayerUtils.configureWindowInsets(dialog.getWindow());
                    }
                } else {
                    // Any open sheet is dismissed before the track dialog opens, even when there
                    // is no player and nothing else happens.
                    activity.dpConverter.dismissSheet();
                    ExoPlayer playerImpl = activity.player;
                    if (playerImpl == null) return;
                    PlayerUtils.showTrackDialog(activity, playerImpl, 3);
                }
            } else {
                activity.dpConverter.dismissSheet();
                ExoPlayer playerImpl = activity.player;
                if (playerImpl == null) return;
                PlayerUtils.showTrackDialog(activity, playerImpl, 1);
            }
        } else {
            activity.finish();
        }
    }
}
