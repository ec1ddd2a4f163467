// Stand-in for AndroidX activity's ComponentActivity.ReportFullyDrawnExecutorImpl (library not served): the runnable waiting to run.
package androidx.activity;

public class ReportFullyDrawnExecutorImpl {
    public Runnable currentRunnable;
}
