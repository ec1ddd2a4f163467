// Stand-in for Media3's DefaultTrackSelector.TrackInfo.Factory (library not served): builds one track info per track of a group.
package app.task;

import com.google.common.collect.ImmutableList;

import media.TrackGroupInfo;

public interface TrackInfoFactory {
    ImmutableList create(int rendererIndex, TrackGroupInfo group, int[] formatSupport);
}
