// Stand-in for Media3's PlaybackVideoGraphWrapper (library not served): the pending flush count.
package playback;

public class PendingCounter {
    public int pendingCount;
}
