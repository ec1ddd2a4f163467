// Stand-in for the network-type listener of Media3's DefaultBandwidthMeter (library not served).
package bandwidth;

public class NetworkChangeListener {
    public final BandwidthMeterImpl meter;

    public NetworkChangeListener(BandwidthMeterImpl meter) {
        this.meter = meter;
    }
}
