// Stand-in for Media3's MediaItem.LiveConfiguration under the readable name the app uses (library not served).
package common;

public final class LiveSettings {
    public final long targetOffsetMs;

    public LiveSettings(LiveSettingsBuilder builder) {
        this.targetOffsetMs = builder.targetOffsetMs;
    }
}
