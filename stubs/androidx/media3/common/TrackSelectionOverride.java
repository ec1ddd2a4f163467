// Stand-in for Media3's androidx.media3.common.TrackSelectionOverride (library not served): only the members this app calls.
package androidx.media3.common;

import com.google.common.collect.ImmutableList;
import java.util.List;

public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final ImmutableList<Integer> trackIndices;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
        this(mediaTrackGroup, ImmutableList.of(trackIndex));
    }

    /**
     * No range check on the indices here; Media3 throws IndexOutOfBoundsException for any index
     * outside the group.
     */
    public TrackSelectionOverride(TrackGroup mediaTrackGroup, List<Integer> trackIndices) {
        this.mediaTrackGroup = mediaTrackGroup;
        this.trackIndices = ImmutableList.copyOf(trackIndices);
    }

    public int getType() {
        return mediaTrackGroup.type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackSelectionOverride && mediaTrackGroup.equals(((TrackSelectionOverride) o).mediaTrackGroup)
                && trackIndices.equals(((TrackSelectionOverride) o).trackIndices);
    }

    @Override
    public int hashCode() {
        return mediaTrackGroup.hashCode() + 31 * trackIndices.hashCode();
    }
}
