/*
 * A Runnable that holds a player, its view and three TextView arrays. When run, it opens
 * PlayerUtils' track selection dialog for its index. It passes along a TrackSelectionUpdater built
 * from the same values, so the choice made in the dialog can refresh those views.
 */
package com.garratec.android;

import android.app.Activity;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public final class PlayerSetupAction implements Runnable {
    public final Activity activity;
    public final ExoPlayer player;
    public final int index;
    public final TextView[] titleViews;
    public final PlayerView playerView;
    public final TextView[] detailViews;
    public final TextView[] buttonViews;

    public PlayerSetupAction(int index, Activity activity, ExoPlayer player, PlayerView playerView,
                             TextView[] titleViews, TextView[] detailViews, TextView[] buttonViews) {
        this.activity = activity;
        this.player = player;
        this.index = index;
        this.titleViews = titleViews;
        this.playerView = playerView;
        this.detailViews = detailViews;
        this.buttonViews = buttonViews;
    }

    @Override
    public final void run() {
        final int idx = this.index;
        final Activity act = this.activity;
        final ExoPlayer p = this.player;
        final PlayerView pv = this.playerView;
        final TextView[] tv = this.titleViews;
        final TextView[] dv = this.detailViews;
        final TextView[] bv = this.buttonViews;
        // The same index goes to both the dialog and the updater, so both act on the same track
        // kind.
        PlayerUtils.showTrackSelectionDialog(act, p, idx, new TrackSelectionUpdater(idx, act, p, pv, tv, dv, bv));
    }
}
