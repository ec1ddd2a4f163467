// Stand-in for Media3's DecoderCounters (library not served): dropped and rendered buffers.
package player;

public class DecoderStats {
    public int droppedBuffers;
    public int renderedBuffers;
}
