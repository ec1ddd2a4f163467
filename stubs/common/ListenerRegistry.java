// Stand-in for Media3's util.ListenerSet (library not served): its thread, and the events sent through it, recorded in order.
package common;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry {
    /** Called for each listener once the events of one iteration have been delivered. */
    public interface IterationFinishedEvent {
        void invoke(Object listener, androidx.media3.common.FlagSet flags);
    }

    public final Thread thread = Thread.currentThread();
    /** One {eventFlag, event} pair per sendEvent call. */
    public final List<Object[]> sentEvents = new ArrayList<>();

    public void sendEvent(int eventFlag, Object event) {
        sentEvents.add(new Object[] {eventFlag, event});
    }

    public boolean released;

    public void release() {
        released = true;
    }
}
