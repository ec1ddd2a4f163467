// Stand-in for Media3's DefaultTrackSelector.TextTrackInfo (library not served): keeps its constructor arguments.
package app.task;

import media.TrackGroupInfo;

public class TextTrackInfo {
    public final int rendererIndex;
    public final TrackGroupInfo group;
    public final int trackIndex;
    public final SelectionParameters parameters;
    public final int formatSupport;
    public final String selectedAudioLanguage;
    public final String preferredLanguage;

    /**
     * Only stores its arguments, unlike Media3's TextTrackInfo, which also scores the track's
     * language and flags from them.
     */
    public TextTrackInfo(int rendererIndex, TrackGroupInfo group, int trackIndex, SelectionParameters parameters,
            int formatSupport, String selectedAudioLanguage, String preferredLanguage) {
        this.rendererIndex = rendererIndex;
        this.group = group;
        this.trackIndex = trackIndex;
        this.parameters = parameters;
        this.formatSupport = formatSupport;
        this.selectedAudioLanguage = selectedAudioLanguage;
        this.preferredLanguage = preferredLanguage;
    }
}
