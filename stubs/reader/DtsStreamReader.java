// Stand-in for Media3's DtsReader (library not served): keeps its constructor arguments.
package reader;

public class DtsStreamReader {
    public final String language;
    public final int roleFlags;
    public final int maxHeaderSize;

    public DtsStreamReader(String language, int roleFlags, int maxHeaderSize) {
        this.language = language;
        this.roleFlags = roleFlags;
        this.maxHeaderSize = maxHeaderSize;
    }
}
