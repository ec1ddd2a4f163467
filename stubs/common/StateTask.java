// Stand-in for the set-state runnable of Media3's BackgroundThreadStateHandler (library not served): stores the value as the background copy.
package common;

public class StateTask implements Runnable {
    public final ThreadStateHolder holder;
    public final Object value;
    public final int kind;

    public StateTask(ThreadStateHolder holder, Object value, int kind) {
        this.holder = holder;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        holder.backgroundState = value;
    }
}
