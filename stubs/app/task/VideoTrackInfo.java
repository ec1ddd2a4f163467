// Stand-in for Media3's DefaultTrackSelector.VideoTrackInfo (library not served): keeps its constructor arguments.
package app.task;

import media.TrackGroupInfo;

public class VideoTrackInfo {
    public final int rendererIndex;
    public final TrackGroupInfo group;
    public final int trackIndex;
    public final SelectionParameters parameters;
    public final int formatSupport;
    public final String language;
    public final int mixedMimeTypeAdaptationSupport;
    public final boolean isSuitableForViewport;

    /**
     * Only stores its arguments, unlike Media3's VideoTrackInfo, which also derives from the
     * track's format the checks and scores it uses to rank tracks.
     */
    public VideoTrackInfo(int rendererIndex, TrackGroupInfo group, int trackIndex, SelectionParameters parameters,
            int formatSupport, String language, int mixedMimeTypeAdaptationSupport, boolean isSuitableForViewport) {
        this.rendererIndex = rendererIndex;
        this.group = group;
        this.trackIndex = trackIndex;
        this.parameters = parameters;
        this.formatSupport = formatSupport;
        this.language = language;
        this.mixedMimeTypeAdaptationSupport = mixedMimeTypeAdaptationSupport;
        this.isSuitableForViewport = isSuitableForViewport;
    }
}
