// Stand-in for Media3's SectionReader (library not served): keeps the section payload reader it wraps.
package reader;

public class SectionPacketReader implements StreamPayloadReader {
    public final Object reader;

    public SectionPacketReader(Object reader) {
        this.reader = reader;
    }
}
