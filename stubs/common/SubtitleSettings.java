// Stand-in for Media3's MediaItem.SubtitleConfiguration under the readable name the app uses (library not served).
package common;

import androidx.media3.common.MediaItem;

public final class SubtitleSettings extends MediaItem.SubtitleConfiguration {
    public SubtitleSettings(SubtitleSettingsBuilder builder) {
        super(builder.uri, builder.mimeType, builder.language, builder.selectionFlags, builder.roleFlags, builder.label, builder.id);
    }
}
