// Stand-in for Media3's H265Reader (library not served): keeps its constructor arguments.
package reader;

public class HevcReader {
    public final CaptionReader seiReader;

    public HevcReader(CaptionReader seiReader) {
        this.seiReader = seiReader;
    }
}
