// Stand-in for Media3's MediaItem.RequestMetadata under the readable name the app uses (library not served).
package common;

public final class RequestInfo {
    public static final RequestInfo EMPTY = new RequestInfo();
}
