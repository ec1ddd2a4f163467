// Stand-in for Media3's NetworkTypeObserver (library not served): the current network type.
package common;

public class NetworkTypeObserver {
    public int networkType;

    public int getNetworkType() {
        return networkType;
    }
}
