// Stand-in for AndroidX Fragment's FragmentManager (library not served): only the members the bundled library pieces call.
package androidx.fragment.app;

public class FragmentManager {
    public int executions;

    /** Runs what is pending; this stand-in has nothing pending and only counts the call. */
    public boolean executePendingTransactions() {
        executions++;
        return false;
    }
}
