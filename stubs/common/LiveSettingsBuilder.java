// Stand-in for Media3's MediaItem.LiveConfiguration.Builder under the readable name the app uses (library not served).
package common;

public final class LiveSettingsBuilder {
    public long targetOffsetMs = Long.MIN_VALUE + 1;
}
