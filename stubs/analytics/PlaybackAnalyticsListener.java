// Stand-in for Media3's analytics.AnalyticsListener under the readable name the app uses (library not served): only the members the app calls.
package analytics;

import android.util.SparseArray;

import androidx.media3.common.FlagSet;
import androidx.media3.common.Player;

public interface PlaybackAnalyticsListener {
    default void onEvents(Player player, Events events) {}

    /** The flags of the events that happened together, with the time of each. */
    final class Events {
        public final FlagSet flags;
        public final SparseArray<EventTime> eventTimes;

        public Events(FlagSet flags, SparseArray<EventTime> eventTimes) {
            this.flags = flags;
            this.eventTimes = eventTimes;
        }
    }
}
