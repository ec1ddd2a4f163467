// Stand-in for Media3's MediaSource.MediaPeriodId under the readable name the app uses (library not served): its period uid.
package source;

public class PeriodId {
    public final Object uid;

    public PeriodId(Object uid) {
        this.uid = uid;
    }
}
