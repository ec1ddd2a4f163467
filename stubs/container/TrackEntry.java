// Stand-in for Media3's mp4 Track (library not served): its format.
package container;

public class TrackEntry {
    public Object format;

    public TrackEntry(Object format) {
        this.format = format;
    }
}
