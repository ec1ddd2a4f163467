// Stand-in for Media3's DefaultTrackSelector (library not served).
package app.task;

public class TrackSelectorImpl {
    public SelectionParameters parameters = new SelectionParameters();
    public spatial.SpatializerState spatializer;
    /** The invalidation listener (the internal player). */
    public Object listener;
}
