// Stand-in for Media3's DefaultAnalyticsCollector (library not served): records the events it sends.
package analytics;

import android.os.SystemClock;

import common.ListenerRegistry;

import java.util.ArrayList;
import java.util.List;

public class EventCollector {
    public final ListenerRegistry listeners = new ListenerRegistry();
    /** The time of the latest event of each kind, keyed by event flag. */
    public final android.util.SparseArray<EventTime> eventTimes = new android.util.SparseArray<>();
    /** Every event sent: {eventTime, eventId, event}. */
    public final List<Object[]> sent = new ArrayList<>();

    public EventTime currentEventTime() {
        return new EventTime(SystemClock.elapsedRealtime());
    }

    public void sendEvent(Object eventTime, int eventId, Object event) {
        sent.add(new Object[] {eventTime, eventId, event});
    }
}
