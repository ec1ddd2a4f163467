// Stand-in for Media3's androidx.media3.common.Tracks (library not served): only the members this app calls.
package androidx.media3.common;

import com.google.common.collect.ImmutableList;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(ImmutableList.of());
    private final ImmutableList<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = ImmutableList.copyOf(groups);
    }

    public ImmutableList<Group> getGroups() {
        return groups;
    }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final int[] trackSupport;
        private final boolean[] trackSelected;

        /**
         * Ignores adaptiveSupported and skips Media3's check that both arrays match the group
         * length, which throws IllegalArgumentException.
         */
        public Group(TrackGroup mediaTrackGroup, boolean adaptiveSupported, int[] trackSupport, boolean[] trackSelected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.length = mediaTrackGroup.length;
            this.trackSupport = trackSupport.clone();
            this.trackSelected = trackSelected.clone();
        }

        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
        public Format getTrackFormat(int trackIndex) { return mediaTrackGroup.getFormat(trackIndex); }
        public boolean isTrackSupported(int trackIndex, boolean allowExceedsCapabilities) {
            return trackSupport[trackIndex] == C.FORMAT_HANDLED || (allowExceedsCapabilities && trackSupport[trackIndex] == 3);
        }
        public boolean isTrackSelected(int trackIndex) { return trackSelected[trackIndex]; }
        public int getType() { return mediaTrackGroup.type; }
    }
}
