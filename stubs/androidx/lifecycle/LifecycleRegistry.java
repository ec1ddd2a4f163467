// Stand-in for AndroidX lifecycle's LifecycleRegistry (library not served): records the events it is handed, in order.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class LifecycleRegistry extends Lifecycle {
    public final List<Lifecycle.Event> handled = new ArrayList<>();

    public void handleLifecycleEvent(Lifecycle.Event event) {
        handled.add(event);
    }
}
