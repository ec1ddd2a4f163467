// Stand-in for Media3's Player.Listener as library-internal code names it (library not served): the events it receives.
package media;

import cues.CueBundle;

import java.util.List;

public interface PlayerListener {
    default void onMediaMetadataChanged(MediaDetails mediaMetadata) {}

    default void onTrackSelectionParametersChanged(SelectionSettings parameters) {}

    default void onCues(CueBundle cueGroup) {}

    default void onCues(List cues) {}

    default void onMetadata(MetadataEntries metadata) {}
}
