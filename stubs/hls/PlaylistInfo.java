// Stand-in for Media3's HLS content-steering callback state (library not served): readiness, the pathway, a throughput estimate, the pending request and refresh.
package hls;

public class PlaylistInfo {
    public boolean ready;
    public String pathwayId;
    public ThroughputEstimator throughputEstimator;
    public Object pendingRequest;
    public int refreshCount;

    /** Counts the refreshes asked for. */
    public void refresh() {
        refreshCount++;
    }

    /** The bandwidth estimate in bits per second. */
    public interface ThroughputEstimator {
        long estimate();
    }
}
