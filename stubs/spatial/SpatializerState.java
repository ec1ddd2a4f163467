// Stand-in for Media3's DefaultTrackSelector.SpatializerWrapperV32 (library not served): whether a spatializer is available.
package spatial;

public class SpatializerState {
    public boolean available;
}
