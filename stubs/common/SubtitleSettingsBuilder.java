// Stand-in for Media3's MediaItem.SubtitleConfiguration.Builder under the readable name the app uses (library not served).
package common;

import android.net.Uri;

public final class SubtitleSettingsBuilder {
    public Uri uri;
    public String id;
    public String mimeType;
    public String language;
    public String label;
    public int roleFlags;
    public int selectionFlags;
}
