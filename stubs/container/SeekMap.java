// Stand-in for Media3's SeekMap.Unseekable (library not served): not seekable, every seek goes to time 0 at position 0.
package container;

import extractor.SeekPointPair;
import extractor.SeekPosition;
import extractor.SeekTable;

public class SeekMap implements SeekTable {
    public final long durationUs;

    public SeekMap(long durationUs) {
        this.durationUs = durationUs;
    }

    public boolean isSeekable() {
        return false;
    }

    public SeekPointPair getSeekPoints(long timeUs) {
        SeekPosition start = new SeekPosition(0L, 0L);
        return new SeekPointPair(start, start);
    }

    public long getDurationUs() {
        return durationUs;
    }
}
