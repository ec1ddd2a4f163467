// Stand-in for Media3's MediaItem.LocalConfiguration under the readable name the app uses (library not served).
package common;

import android.net.Uri;
import androidx.media3.common.MediaItem;
import java.util.List;

public final class PlaybackProperties extends MediaItem.LocalConfiguration {
    public PlaybackProperties(Uri uri, String mimeType, DrmSettings drmSettings, List<?> streamKeys,
            List<? extends MediaItem.SubtitleConfiguration> subtitles, long imageDurationMs) {
        super(uri, mimeType, drmSettings, streamKeys, subtitles, imageDurationMs);
    }
}
