// Stand-in for Media3's androidx.media3.common.MediaItem (library not served): only the members this app calls.
package androidx.media3.common;

import android.net.Uri;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Neither this class nor its nested configuration classes override equals or hashCode, so they
 * compare by identity, unlike Media3's, which compare by value.
 */
public class MediaItem {
    public final String mediaId;
    public final LocalConfiguration localConfiguration;

    /**
     * The id is stored as given, null included, while Media3's builder always supplies a non-null
     * one.
     */
    public MediaItem(String mediaId, LocalConfiguration localConfiguration) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
    }

    public static class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final DrmConfiguration drmConfiguration;
        public final List<?> streamKeys;
        public final ImmutableList<SubtitleConfiguration> subtitleConfigurations;
        public final long imageDurationMs;

        public LocalConfiguration(Uri uri, String mimeType, DrmConfiguration drmConfiguration, List<?> streamKeys,
                List<? extends SubtitleConfiguration> subtitleConfigurations, long imageDurationMs) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.drmConfiguration = drmConfiguration;
            this.streamKeys = streamKeys;
            this.subtitleConfigurations = ImmutableList.copyOf(subtitleConfigurations);
            this.imageDurationMs = imageDurationMs;
        }
    }

    public static class DrmConfiguration {
        public final UUID scheme;
        public final Uri licenseUri;
        public final ImmutableMap<String, String> licenseRequestHeaders;

        protected DrmConfiguration(UUID scheme, Uri licenseUri, Map<String, String> headers) {
            this.scheme = scheme;
            this.licenseUri = licenseUri;
            this.licenseRequestHeaders = ImmutableMap.copyOf(headers);
        }
    }

    public static class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final String language;
        public final int selectionFlags;
        public final int roleFlags;
        public final String label;
        public final String id;

        protected SubtitleConfiguration(Uri uri, String mimeType, String language, int selectionFlags, int roleFlags, String label, String id) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.language = language;
            this.selectionFlags = selectionFlags;
            this.roleFlags = roleFlags;
            this.label = label;
            this.id = id;
        }
    }
}
