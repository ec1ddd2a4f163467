// Stand-in for an unidentified library task with its own executor (library not served).
package loader;

public class LoaderTask {
    public Executor executor;

    /** Runs a runnable, possibly at the front of its queue. */
    public interface Executor {
        void execute(Runnable runnable, boolean urgent);
    }
}
