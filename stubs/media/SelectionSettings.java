// Stand-in for Media3's TrackSelectionParameters as library-internal code names it (library not served): a type only.
package media;

public class SelectionSettings {}
