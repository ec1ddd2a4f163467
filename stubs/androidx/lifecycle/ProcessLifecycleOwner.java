// Stand-in for AndroidX lifecycle-process's ProcessLifecycleOwner (library not served): the counters and flags its delayed pause/stop reads.
package androidx.lifecycle;

public class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public final LifecycleRegistry registry = new LifecycleRegistry();
}
