// Stand-in for Media3's upstream.Loader.Callback (library not served): the calls a LoadRunner makes about a load.
package loader;

import java.io.IOException;

public interface LoadCallback {
    void onRequestStarted(LoadTask loadable, long elapsedRealtimeMs, long loadDurationMs, int retryCount);

    void onLoadCompleted(LoadTask loadable, long elapsedRealtimeMs, long loadDurationMs);

    RetryAction onLoadError(LoadTask loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount);

    void onRequestCompleted(LoadTask loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);
}
