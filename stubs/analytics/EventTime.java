// Stand-in for Media3's AnalyticsListener.EventTime (library not served): the time of an event.
package analytics;

public class EventTime {
    public final long realtimeMs;
    /** The timeline and period the event belongs to (null when none). */
    public androidx.media3.common.Timeline timeline;
    public source.PeriodId mediaPeriodId;

    public EventTime(long realtimeMs) {
        this.realtimeMs = realtimeMs;
    }
}
