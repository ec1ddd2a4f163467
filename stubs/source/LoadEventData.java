// Stand-in for Media3's source.LoadEventInfo (library not served): the data of one load event.
package source;

public class LoadEventData {
    public long id;
    public upstream.DataSpec dataSpec;
    public android.net.Uri uri;
    public java.util.Map<String, java.util.List<String>> responseHeaders;
    public long elapsedRealtimeMs;
    public long loadDurationMs;
    public long bytesLoaded;

    public LoadEventData() {}

    /** Takes the builder's values: mediaType is the URI, trackType the response headers, durationUs the load duration, flags the bytes loaded. */
    public LoadEventData(LoadEventBuilder builder) {
        this.id = builder.id;
        this.dataSpec = builder.dataSpec;
        this.uri = builder.mediaType;
        this.responseHeaders = builder.trackType;
        this.elapsedRealtimeMs = builder.elapsedRealtimeMs;
        this.loadDurationMs = builder.durationUs;
        this.bytesLoaded = builder.flags;
    }
}
