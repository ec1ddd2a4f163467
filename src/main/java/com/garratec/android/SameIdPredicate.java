/*
 * Matches track selection overrides by track type only. Any override whose type equals the given
 * group's type passes, whatever tracks it selects.
 */
package com.garratec.android;

import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;

import java.util.function.Predicate;

public final class SameIdPredicate implements Predicate<TrackSelectionOverride> {
    public final Tracks.Group item;

    public SameIdPredicate(Tracks.Group track) {
        this.item = track;
    }

    @Override public final boolean test(TrackSelectionOverride obj) {
        int defaultPos = PlaybackActivity.DEFAULT_POSITION;
        return obj.getType() == item.getType();
    }
}
