// Stand-in for AndroidX core's TraceCompat statics (library not served), under the readable name the code uses.
package tracing;

public final class TraceSupport {
    /** The trace level read once before tracing. */
    public static int level;

    private TraceSupport() {}
}
