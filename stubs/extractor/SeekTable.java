// Stand-in for Media3's androidx.media3.extractor.SeekMap interface (library not served).
package extractor;

public interface SeekTable {
    boolean isSeekable();

    SeekPointPair getSeekPoints(long timeUs);

    long getDurationUs();
}
