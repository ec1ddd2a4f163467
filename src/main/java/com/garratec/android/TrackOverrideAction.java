package com.garratec.android;

import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import com.google.common.collect.ImmutableList;

/**
 * Builds parameters from the player's current ones through n_2. It pins one track of trackGroup at
 * windowIndex and applies the result with W.
 */
public final class TrackOverrideAction implements Runnable {
    public final ExoPlayer player;
    public final int windowIndex;
    public final Tracks.Group trackGroup;
    public final int trackIndex;

    public TrackOverrideAction(ExoPlayer player, int windowIndex, Tracks.Group trackGroup, int trackIndex) {
        this.player = player;
        this.windowIndex = windowIndex;
        this.trackGroup = trackGroup;
        this.trackIndex = trackIndex;
    }

    @Override
    public final void run() {
        ExoPlayer player = this.player;
        TrackSelectionParameters tracks = player.getTrackSelectionParameters();
        TrackSelectionParameters.Builder builder = tracks.buildUpon();
        builder.setTrackTypeDisabled(this.windowIndex, false);
        int index = this.windowIndex;
        builder.clearOverridesOfType(index);
        builder.setOverrideForType(new TrackSelectionOverride(
                trackGroup.getMediaTrackGroup(),
                ImmutableList.of(trackIndex)
        ));
        player.setTrackSelectionParameters(builder.build());
    }
}
