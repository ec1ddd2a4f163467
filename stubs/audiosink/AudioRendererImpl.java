// Stand-in for Media3's MediaCodecAudioRenderer (library not served): the skipped-silence flag.
package audiosink;

public class AudioRendererImpl {
    public boolean resetRequested;
}
