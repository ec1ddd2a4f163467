// Stand-in for Media3's DefaultTrackSelector.Parameters (library not served): the viewport values (unbounded by default).
package app.task;

public class SelectionParameters {
    public int viewportWidth = Integer.MAX_VALUE;
    public int viewportHeight = Integer.MAX_VALUE;
    public boolean viewportOrientationMayChange = true;
    public boolean constrainAudioToDevice;
}
