// Stand-in for Media3's UserDataReader (1) and SeiReader (0) (merged) (library not served): keeps its constructor arguments.
package reader;

import java.util.List;

public class CaptionReader {
    public final int selector;
    public final List closedCaptionFormats;
    /** The caption track outputs, one per closed-caption format once tracks are created. */
    public container.TrackOutput[] outputs = new container.TrackOutput[0];

    public CaptionReader(int selector, List closedCaptionFormats) {
        this.selector = selector;
        this.closedCaptionFormats = closedCaptionFormats;
    }
}
