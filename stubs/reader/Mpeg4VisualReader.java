// Stand-in for Media3's H263Reader (library not served): keeps its constructor arguments.
package reader;

public class Mpeg4VisualReader {
    public final CaptionReader userData;

    public Mpeg4VisualReader(CaptionReader userData) {
        this.userData = userData;
    }
}
