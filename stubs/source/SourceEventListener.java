// Stand-in for Media3's MediaSourceEventListener under the readable name the app uses (library not served).
package source;

public interface SourceEventListener {
    default void onFormatChanged(int windowIndex, PeriodId mediaPeriodId, LoadData mediaLoadData) {}
}
