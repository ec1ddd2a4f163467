// Stand-in for an unidentified library action on a LoaderTask (library not served): which task and which step.
package loader;

public class LoaderAction implements Runnable {
    public final LoaderTask task;
    public final int kind;
    public int runs;

    public LoaderAction(LoaderTask task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void run() {
        runs++;
    }
}
