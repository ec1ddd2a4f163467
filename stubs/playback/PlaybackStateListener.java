// Stand-in for a Media3 UI layout listener (library not served): counts the updates it is asked to run.
package playback;

public class PlaybackStateListener {
    public int updates;

    public static void runUpdate(PlaybackStateListener listener) {
        listener.updates++;
    }
}
