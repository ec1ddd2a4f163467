// Stand-in for Media3's SlidingPercentile (library not served): the sample window DefaultBandwidthMeter resets.
package bandwidth;

import java.util.ArrayList;

public class PercentileWindow {
    public final ArrayList samples = new ArrayList();
    public int sortOrder = -1;
    public int nextSampleIndex;
    public int totalWeight;
}
