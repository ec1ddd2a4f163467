// Stand-in for Media3's LatmReader (library not served): keeps its constructor arguments.
package reader;

public class AacLatmReader {
    public final String language;
    public final int roleFlags;

    public AacLatmReader(String language, int roleFlags) {
        this.language = language;
        this.roleFlags = roleFlags;
    }
}
