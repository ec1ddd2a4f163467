// Stand-in for Media3's Ac3Reader and Ac4Reader (merged) (library not served): keeps its constructor arguments.
package reader;

public class DolbyAudioReader {
    public final int roleFlags;
    public final int selector;
    public final String language;
    public final String containerMimeType;

    public DolbyAudioReader(int roleFlags, int selector, String language, String containerMimeType) {
        this.roleFlags = roleFlags;
        this.selector = selector;
        this.language = language;
        this.containerMimeType = containerMimeType;
    }
}
