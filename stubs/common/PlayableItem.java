// Stand-in for Media3's MediaItem as built field by field under the readable name the app uses (library not served).
package common;

import androidx.media3.common.MediaItem;

public final class PlayableItem extends MediaItem {
    public final ClipSettings clipSettings;
    public final LiveSettings liveSettings;

    public PlayableItem(String mediaId, ClipSettings clipSettings, PlaybackProperties playbackProperties,
            LiveSettings liveSettings, MediaInfo mediaInfo, RequestInfo requestInfo) {
        super(mediaId, playbackProperties);
        this.clipSettings = clipSettings;
        this.liveSettings = liveSettings;
    }
}
