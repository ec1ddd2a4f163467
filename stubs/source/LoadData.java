// Stand-in for Media3's MediaLoadData under the readable name the app uses (library not served): a marker.
package source;

public class LoadData {
    public int dataType;
    public int trackType;
    public androidx.media3.common.Format trackFormat;
    public int trackSelectionReason;
}
