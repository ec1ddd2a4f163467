// Stand-in for the holder of the HLS steering callback state (library not served): holds one value.
package state;

public class PlaylistHolder {
    public Object value;
}
