// Stand-in for the merged ListenerSet.Event lambdas of Media3's analytics (library not served): which event it is.
package analytics;

public class EventAction {
    public final int kind;

    public EventAction(int kind) {
        this.kind = kind;
    }
}
