// Stand-in for Media3's PesReader (library not served): keeps the elementary stream reader it wraps.
package reader;

public class PesPacketReader implements StreamPayloadReader {
    public final Object reader;

    public PesPacketReader(Object reader) {
        this.reader = reader;
    }
}
