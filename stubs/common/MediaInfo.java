// Stand-in for Media3's MediaMetadata under the readable name the app uses (library not served).
package common;

public final class MediaInfo {
    public static final MediaInfo EMPTY = new MediaInfo();
}
