// Stand-in for Media3's NetworkTypeObserver.ListenerHolder (library not served): a weak listener and its observer.
package common;

import java.lang.ref.WeakReference;

public class NetworkListenerRef {
    public final WeakReference listenerRef;
    public final NetworkTypeObserver observer;

    public NetworkListenerRef(Object listener, NetworkTypeObserver observer) {
        this.listenerRef = new WeakReference(listener);
        this.observer = observer;
    }
}
