// Stand-in for Media3's ListenerSet.Event under the readable name the app uses (library not served): one event handed to each listener.
package common;

public interface ListenerEvent {
    void deliverTo(Object listener);
}
