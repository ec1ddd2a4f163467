// Stand-in for Media3's PassthroughSectionPayloadReader (library not served): keeps the MIME type and the track type.
package section;

public class HttpDataSourceFactory {
    public final String mimeType;
    public final int trackType;

    public HttpDataSourceFactory(String mimeType, int trackType) {
        this.mimeType = mimeType;
        this.trackType = trackType;
    }
}
