// Stand-in for Media3's analytics.PlaybackSessionManager (library not served): one session id per media period.
package analytics;

import androidx.media3.common.Timeline;

import java.util.HashMap;
import java.util.Map;

import source.PeriodId;

public class PlaybackSessionManager {
    public final Map<Object, String> sessions = new HashMap<>();

    /** The session of the period, created on first use ("session-1", "session-2", ...). */
    public synchronized String getSessionForMediaPeriodId(Timeline timeline, PeriodId mediaPeriodId) {
        String id = sessions.get(mediaPeriodId.uid);
        if (id == null) {
            id = "session-" + (sessions.size() + 1);
            sessions.put(mediaPeriodId.uid, id);
        }
        return id;
    }
}
