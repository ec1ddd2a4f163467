// Stand-in for Media3's MediaSourceEventListener.EventDispatcher under the readable name the app uses (library not served).
package container;

public class EventSource {
    public final int windowIndex;
    public final Object mediaPeriodId;

    public EventSource(int windowIndex, Object mediaPeriodId) {
        this.windowIndex = windowIndex;
        this.mediaPeriodId = mediaPeriodId;
    }
}
