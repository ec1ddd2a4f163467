// Stand-in for Media3's DvbSubtitleReader (with init data) and Id3Reader (without), merged (library not served).
package reader;

import java.util.List;

public class MetadataReader {
    public final List<byte[]> initData;

    public MetadataReader(List<byte[]> initData) {
        this.initData = initData;
    }

    public MetadataReader() {
        this.initData = null;
    }
}
