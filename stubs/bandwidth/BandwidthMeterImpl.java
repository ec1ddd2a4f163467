// Stand-in for Media3's DefaultBandwidthMeter (library not served): the state its network-type update reads and writes.
package bandwidth;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BandwidthMeterImpl {
    public Context context;
    public int networkType;
    public boolean resetOnNetworkChange;
    public String countryCode;
    public long bitrateEstimate;
    public final Object clock = new Object();
    public int streamCount;
    public long sampleStartTimeMs;
    public long sampleBytesTransferred;
    public long totalBytesTransferred;
    public long totalElapsedTimeMs;
    public final PercentileWindow slidingPercentile = new PercentileWindow();
    /** Every reported sample: {elapsedMs, bytesTransferred, bitrateEstimate}. */
    public final List<long[]> reportedSamples = new ArrayList<>();

    /** The starting estimate for a network type: 1 Mbit/s in this stand-in, whatever the type. */
    public long initialBitrateEstimate(int networkType) {
        return 1000000L;
    }

    public void notifyBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
        reportedSamples.add(new long[] {elapsedMs, bytesTransferred, bitrateEstimate});
    }
}
