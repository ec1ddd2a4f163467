// Stand-in for Media3's upstream.Loader.LoadErrorAction (library not served): what the loader does after an error.
package loader;

public final class RetryAction {
    public final int type;
    public final long retryDelayMs;

    public RetryAction(int type, long retryDelayMs) {
        this.type = type;
        this.retryDelayMs = retryDelayMs;
    }
}
