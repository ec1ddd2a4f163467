// Stand-in for Media3's TrackOutput (library not served): keeps the format and counts the sample data and samples it is given.
package container;

import media.TrackFormat;
import util.ParsableBytes;

public class TrackOutput {
    public final int id;
    public final int type;
    public TrackFormat format;
    public long bytesWritten;
    public int sampleCount;
    public long lastSampleTimeUs = -9223372036854775807L;

    public TrackOutput(int id, int type) {
        this.id = id;
        this.type = type;
    }

    public void format(TrackFormat format) {
        this.format = format;
    }

    public void sampleData(ParsableBytes data, int length) {
        bytesWritten += length;
    }

    public void sampleMetadata(long timeUs, int flags, int size) {
        sampleCount++;
        lastSampleTimeUs = timeUs;
    }
}
