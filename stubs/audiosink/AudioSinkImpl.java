// Stand-in for Media3's DefaultAudioSink (library not served): skipped silence not yet reported, and its listener.
package audiosink;

public class AudioSinkImpl {
    public long pendingDurationUs;
    public Listener owner;

    /** The sink's listener, which knows the renderer. */
    public static class Listener {
        public Object renderer;
    }
}
