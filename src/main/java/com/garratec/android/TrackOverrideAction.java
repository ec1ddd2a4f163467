/*
 * Applies a single-track choice for one track type. The player, type, group and index are captured
 * up front so a dialog entry can run it later.
 */
package com.garratec.android;

import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import com.google.common.collect.ImmutableList;

/**
 * Builds parameters from the player's current ones through buildUpon. It pins one track of trackGroup
 * for trackType and applies the result with setTrackSelectionParameters.
 */
public final class TrackOverrideAction implements Runnable {
    public final ExoPlayer player;
    public final int trackType;
    public final Tracks.Group trackGroup;
    public final int trackIndex;

    public TrackOverrideAction(ExoPlayer player, int trackType, Tracks.Group trackGroup, int trackIndex) {
        this.player = player;
        this.trackType = trackType;
        this.trackGroup = trackGroup;
        this.trackIndex = trackIndex;
    }

    @Override
    public final void run() {
        ExoPlayer player = this.player;
        TrackSelectionParameters tracks = player.getTrackSelectionParameters();
        TrackSelectionParameters.Builder builder = tracks.buildUpon();
        // The type is enabled again in case it was turned off before, such as subtitles being
        // hidden.
        builder.setTrackTypeDisabled(this.trackType, false);
        // Earlier overrides for this type are cleared, so only the new one remains.
        builder.clearOverridesOfType(this.trackType);
        builder.setOverrideForType(new TrackSelectionOverride(
                trackGroup.getMediaTrackGroup(),
                ImmutableList.of(trackIndex)
        ));
        // Nothing changes in playback until the built parameters are set here.
        player.setTrackSelectionParameters(builder.build());
    }
}
