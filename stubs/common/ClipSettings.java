// Stand-in for Media3's MediaItem.ClippingConfiguration under the readable name the app uses (library not served).
package common;

public final class ClipSettings {
    public final long startPositionMs;
    public final long endPositionMs;

    public ClipSettings(ClipSettingsBuilder builder) {
        this.startPositionMs = builder.startPositionMs;
        this.endPositionMs = builder.endPositionMs;
    }
}
