// Stand-in for the values Media3's LoadEventInfo constructor takes (library not served): filled in, then handed to LoadEventData.
package source;

import android.net.Uri;

import java.util.List;
import java.util.Map;

import upstream.DataSpec;

public class LoadEventBuilder {
    public final long id;
    public final DataSpec dataSpec;
    public final long elapsedRealtimeMs;
    public Uri mediaType;
    public Map<String, List<String>> trackType;
    public long durationUs;
    public long flags;

    public LoadEventBuilder(long id, DataSpec dataSpec, long elapsedRealtimeMs) {
        this.id = id;
        this.dataSpec = dataSpec;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
    }
}
