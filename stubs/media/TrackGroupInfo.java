// Stand-in for Media3's TrackGroup as library-internal code uses it (library not served): its formats and their count.
package media;

public class TrackGroupInfo {
    public final int length;
    public final TrackFormat[] formats;

    public TrackGroupInfo(TrackFormat... formats) {
        this.formats = formats;
        this.length = formats.length;
    }
}
