/*
 * Builds the audio track candidates for one track group. create() wraps each track index of the
 * group in an AudioTrackInfo that shares the stored parameters, the shuffle flag and a
 * FormatSupportCheck made fresh for the call, and adds that track's support value and the
 * per-group count looked up from tracks.
 */
package app.task;

import com.google.common.collect.ImmutableList;

import media.TrackGroupInfo;

public final class AdaptiveTrackFactory implements TrackInfoFactory {
    public final SelectionParameters config;
    public final TrackSelectorImpl selector;
    public final boolean shuffle;
    public final int[] tracks;

    public AdaptiveTrackFactory(TrackSelectorImpl selector, SelectionParameters config, boolean shuffle, int[] tracks) {
        this.selector = selector;
        this.config = config;
        this.shuffle = shuffle;
        this.tracks = tracks;
    }

    @Override
    public final ImmutableList create(int groupIndex, TrackGroupInfo group, int[] support) {
        TrackSelectorImpl selector = this.selector;
        // Throws NullPointerException here if no selector was given, before the check object is
        // built.
        selector.getClass();
        FormatSupportCheck check = new FormatSupportCheck(selector, this.config);
        boolean shuffle = this.shuffle;
        int trackCount = this.tracks[groupIndex];
        ImmutableList.Builder builder = ImmutableList.builder();
        for (int index = 0; index < group.length; index++) {
            builder.add(new AudioTrackInfo(groupIndex, group, index, this.config, support[index], shuffle, check, trackCount));
        }
        return builder.build();
    }
}
