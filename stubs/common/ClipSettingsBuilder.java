// Stand-in for Media3's MediaItem.ClippingConfiguration.Builder under the readable name the app uses (library not served).
package common;

public final class ClipSettingsBuilder {
    public long startPositionMs;
    public long endPositionMs = Long.MIN_VALUE;
}
