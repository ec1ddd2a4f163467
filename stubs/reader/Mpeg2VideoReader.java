// Stand-in for Media3's H262Reader (library not served): keeps its constructor arguments.
package reader;

public class Mpeg2VideoReader {
    public final CaptionReader userData;
    public final String containerMimeType;

    public Mpeg2VideoReader(CaptionReader userData, String containerMimeType) {
        this.userData = userData;
        this.containerMimeType = containerMimeType;
    }
}
