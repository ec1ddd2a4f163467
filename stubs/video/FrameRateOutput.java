// Stand-in for an unidentified Media3 video-output class (shortened k1.u0_2 in SpeedChangeRunnable; library not served): only the field the app reads.
package video;

public class FrameRateOutput {
    public FormatState state;
}
