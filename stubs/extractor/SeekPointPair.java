// Stand-in for Media3's SeekMap.SeekPoints (library not served): the seek points on either side of a time.
package extractor;

public final class SeekPointPair {
    public final SeekPosition first;
    public final SeekPosition second;

    public SeekPointPair(SeekPosition first, SeekPosition second) {
        this.first = first;
        this.second = second;
    }
}
