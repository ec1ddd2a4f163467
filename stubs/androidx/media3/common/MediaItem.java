// Stand-in for Media3's androidx.media3.common.MediaItem (library not served): only the members this app calls.
package androidx.media3.common;

import android.net.Uri;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MediaItem {
    public static final String DEFAULT_MEDIA_ID = "";
    public final String mediaId;
    public final LocalConfiguration localConfiguration;

    public MediaItem(String mediaId, LocalConfiguration localConfiguration) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    public static MediaItem fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    public static final class Builder {
        private String mediaId = DEFAULT_MEDIA_ID;
        private Uri uri;
        private String mimeType;
        private DrmConfiguration drmConfiguration;
        private List<SubtitleConfiguration> subtitleConfigurations = ImmutableList.of();

        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }
        public Builder setUri(String uri) { return setUri(uri == null ? null : Uri.parse(uri)); }
        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
        public Builder setDrmConfiguration(DrmConfiguration drm) { this.drmConfiguration = drm; return this; }
        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subs) { this.subtitleConfigurations = ImmutableList.copyOf(subs); return this; }

        public MediaItem build() {
            LocalConfiguration local = uri == null ? null
                    : new LocalConfiguration(uri, mimeType, drmConfiguration, ImmutableList.of(), subtitleConfigurations, C.TIME_UNSET);
            return new MediaItem(mediaId, local);
        }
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

        public static final class Builder {
            private final UUID scheme;
            private Uri licenseUri;
            private Map<String, String> headers = ImmutableMap.of();

            public Builder(UUID scheme) { this.scheme = scheme; }
            public Builder setLicenseUri(String uri) { return setLicenseUri(uri == null ? null : Uri.parse(uri)); }
            public Builder setLicenseUri(Uri uri) { this.licenseUri = uri; return this; }
            public Builder setLicenseRequestHeaders(Map<String, String> headers) { this.headers = headers; return this; }
            public DrmConfiguration build() { return new DrmConfiguration(scheme, licenseUri, headers); }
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

        public static final class Builder {
            private final Uri uri;
            private String mimeType, language, label, id;
            private int selectionFlags, roleFlags;

            public Builder(Uri uri) { this.uri = uri; }
            public Builder setMimeType(String mimeType) { this.mimeType = MimeTypes.normalizeMimeType(mimeType); return this; }
            public Builder setLanguage(String language) { this.language = language; return this; }
            public Builder setSelectionFlags(int flags) { this.selectionFlags = flags; return this; }
            public Builder setRoleFlags(int flags) { this.roleFlags = flags; return this; }
            public Builder setLabel(String label) { this.label = label; return this; }
            public Builder setId(String id) { this.id = id; return this; }
            public SubtitleConfiguration build() { return new SubtitleConfiguration(uri, mimeType, language, selectionFlags, roleFlags, label, id); }
        }
    }
}
