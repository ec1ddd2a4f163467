// Stand-in for Media3's AdtsReader (library not served): keeps its constructor arguments.
package reader;

public class AacAdtsReader {
    public final int roleFlags;
    public final String language;
    public final String containerMimeType;
    public final boolean exposeId3;

    public AacAdtsReader(int roleFlags, String language, String containerMimeType, boolean exposeId3) {
        this.roleFlags = roleFlags;
        this.language = language;
        this.containerMimeType = containerMimeType;
        this.exposeId3 = exposeId3;
    }
}
