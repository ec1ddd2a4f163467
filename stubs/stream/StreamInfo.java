// Stand-in for Media3's TsPayloadReader.EsInfo (library not served): role flags, language, init data and descriptor bytes.
package stream;

import java.util.List;

public class StreamInfo {
    public final int flags;
    public final String language;
    public final List<byte[]> initData;
    public final byte[] descriptors;

    public StreamInfo(int flags, String language, List<byte[]> initData, byte[] descriptors) {
        this.flags = flags;
        this.language = language;
        this.initData = initData;
        this.descriptors = descriptors;
    }

    public int getFlags() {
        return flags;
    }
}
