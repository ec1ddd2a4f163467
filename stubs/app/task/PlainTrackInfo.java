// Stand-in for Media3's DefaultTrackSelector.ImageTrackInfo (library not served): one track of a group with its selection inputs.
package app.task;

import media.TrackGroupInfo;

public class PlainTrackInfo {
    public final int rendererIndex;
    public final TrackGroupInfo trackGroup;
    public final int trackIndex;
    public final SelectionParameters parameters;
    public final int formatSupport;

    public PlainTrackInfo(int rendererIndex, TrackGroupInfo trackGroup, int trackIndex, SelectionParameters parameters, int formatSupport) {
        this.rendererIndex = rendererIndex;
        this.trackGroup = trackGroup;
        this.trackIndex = trackIndex;
        this.parameters = parameters;
        this.formatSupport = formatSupport;
    }
}
