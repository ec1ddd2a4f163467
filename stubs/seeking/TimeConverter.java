// Stand-in for Media3's SeekTimestampConverter (library not served), under the readable name the code uses.
package seeking;

public interface TimeConverter {
    long toSampleIndex(long timeUs);
}
