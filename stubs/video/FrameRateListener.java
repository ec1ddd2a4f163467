// Stand-in for an unidentified Media3 video-pipeline class (shortened i1.a_2 in SpeedChangeRunnable; library not served): only the field the app reads.
package video;

public class FrameRateListener {
    public FrameRateOutput output;
}
