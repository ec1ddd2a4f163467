// Stand-in for Media3's MediaItem.DrmConfiguration.Builder under the readable name the app uses (library not served).
package common;

import android.net.Uri;
import com.google.common.collect.ImmutableMap;
import java.util.Map;
import java.util.UUID;

public final class DrmSettingsBuilder {
    public UUID scheme;
    public Uri licenseUri;
    public Map licenseHeaders = ImmutableMap.of();
}
