// Stand-in for Media3's MediaItem.DrmConfiguration under the readable name the app uses (library not served).
package common;

import androidx.media3.common.MediaItem;

public final class DrmSettings extends MediaItem.DrmConfiguration {
    @SuppressWarnings("unchecked")
    public DrmSettings(DrmSettingsBuilder builder) {
        super(builder.scheme, builder.licenseUri, builder.licenseHeaders);
    }

    public DrmSettingsBuilder buildUpon() {
        DrmSettingsBuilder builder = new DrmSettingsBuilder();
        builder.scheme = scheme;
        builder.licenseUri = licenseUri;
        builder.licenseHeaders = licenseRequestHeaders;
        return builder;
    }
}
