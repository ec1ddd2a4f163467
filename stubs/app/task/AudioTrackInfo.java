// Stand-in for Media3's DefaultTrackSelector.AudioTrackInfo (library not served): keeps its constructor arguments.
package app.task;

import media.TrackGroupInfo;

public class AudioTrackInfo {
    public final int rendererIndex;
    public final TrackGroupInfo group;
    public final int trackIndex;
    public final SelectionParameters parameters;
    public final int formatSupport;
    public final boolean hasMappedVideoTracks;
    public final FormatSupportCheck check;
    public final int mixedMimeTypeAdaptationSupport;

    /**
     * Only stores its arguments, unlike Media3's AudioTrackInfo, which also derives from the
     * track's format the checks and scores it uses to rank tracks.
     */
    public AudioTrackInfo(int rendererIndex, TrackGroupInfo group, int trackIndex, SelectionParameters parameters,
            int formatSupport, boolean hasMappedVideoTracks, FormatSupportCheck check, int mixedMimeTypeAdaptationSupport) {
        this.rendererIndex = rendererIndex;
        this.group = group;
        this.trackIndex = trackIndex;
        this.parameters = parameters;
        this.formatSupport = formatSupport;
        this.hasMappedVideoTracks = hasMappedVideoTracks;
        this.check = check;
        this.mixedMimeTypeAdaptationSupport = mixedMimeTypeAdaptationSupport;
    }
}
