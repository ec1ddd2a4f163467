// Stand-in for Media3's audio channel-count constraint check of DefaultTrackSelector (library not served): keeps the selector and parameters.
package app.task;

public class FormatSupportCheck {
    public final TrackSelectorImpl selector;
    public final SelectionParameters config;

    public FormatSupportCheck(TrackSelectorImpl selector, SelectionParameters config) {
        this.selector = selector;
        this.config = config;
    }
}
