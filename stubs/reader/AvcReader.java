// Stand-in for Media3's H264Reader (library not served): keeps its constructor arguments.
package reader;

public class AvcReader {
    public final CaptionReader seiReader;
    public final boolean allowNonIdrKeyframes;
    public final boolean detectAccessUnits;

    public AvcReader(CaptionReader seiReader, boolean allowNonIdrKeyframes, boolean detectAccessUnits) {
        this.seiReader = seiReader;
        this.allowNonIdrKeyframes = allowNonIdrKeyframes;
        this.detectAccessUnits = detectAccessUnits;
    }
}
