/*
 * Sets up a ManifestRequester by hand, with a loader that only records the current load, a data
 * source factory that counts its calls and a JsonHelper that records load events, then starts
 * steering requests and feeds their callbacks directly through retryPolicy. Scheduled reloads run
 * on the main looper, so the tests move its clock and watch for a new current load to see when the
 * next request starts. Successful loads, canceled loads and errors are checked by status and
 * headers for the delay until the next request and for the events they report.
 */
package playlist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.*;
import androidx.media3.datasource.*;
import app.task.MultiCallback;
import cache.FactoryHolder;
import hls.PlaylistInfo;
import java.io.IOException;
import java.time.Duration;
import java.util.*;
import loader.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import state.PlaylistHolder;
import support.JsonHelper;
import util.HandlerWrapper;

/** The HLS steering request and its load callbacks (ShellAdapter kind 16). */
@RunWith(RobolectricTestRunner.class)
public class SteeringTest {
    static final String BASE = "https://streaming.example/a/steer.json";
    ManifestRequester requester;
    PlaylistInfo info = new PlaylistInfo();
    JsonHelper events = new JsonHelper();
    int sources;

    @Before
    public void setUp() {
        // Counts data source creations; a request is expected to create exactly one.
        requester = new ManifestRequester(new MultiCallback(0, new FactoryHolder((DataSource.Factory) () -> {
            sources++;
            return null;
        })));
        requester.prepared = true;
        requester.playlistUri = Uri.parse(BASE);
        info.ready = true;
        info.pathwayId = "A";
        info.throughputEstimator = () -> 1500;
        requester.playlistInfo = new PlaylistHolder();
        requester.playlistInfo.value = info;
        requester.playlistLoader = new LoadRunner();
        requester.eventListener = new HandlerWrapper(new Handler(Looper.getMainLooper()));
        requester.sourceInfo = events;
    }

    ParsedLoad load() {
        // Clearing current first means the returned load is the one this request started.
        requester.playlistLoader.current = null;
        requester.requestPlaylist();
        return (ParsedLoad) requester.playlistLoader.current;
    }

    /** True when a new request is started within the next step of the clock, not before. */
    boolean reloadsAfter(long ms) {
        requester.playlistLoader.current = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - 1));
        boolean early = requester.playlistLoader.current != null;
        // The load must be absent after ms - 1 and present after one more millisecond, which pins
        // the delay exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        return !early && requester.playlistLoader.current != null;
    }

    IOException http(int code) {
        return new HttpDataSource.InvalidResponseCodeException(code, null, null, Collections.emptyMap(), null, null);
    }

    @Test
    public void requestCarriesPathwayAndThroughputAndCompletionSchedulesTheNext() {
        ParsedLoad load = load();
        // The pathway id A and the estimator's 1500 are appended as query parameters to the
        // playlist URI.
        assertEquals(BASE + "?_HLS_pathway=A&_HLS_throughput=1500", load.type.uri.toString());
        assertSame(requester.retryPolicy, requester.playlistLoader.callback);
        assertEquals(1, sources);

        requester.retryPolicy.onRequestStarted(load, 5, 6, 0);
        load.result = new ChunkKey(0, 2000, Uri.parse("next.json"), Collections.emptyList(), Collections.emptyList());
        // The result's relative URI next.json is resolved against the current playlist URI and
        // replaces it, and its 2000 ms value sets the delay before the next request.
        requester.retryPolicy.onLoadCompleted(load, 5, 7);
        assertEquals("https://streaming.example/a/next.json", requester.playlistUri.toString());
        assertTrue(reloadsAfter(2000));
        assertSame(load.result, requester.chunkKey);
        assertTrue(load().type.uri.toString().startsWith("https://streaming.example/a/next.json?_HLS_pathway=A"));
        // A completion flagged true is reported as loadCanceled; the events run loadStarted,
        // loadCompleted, loadCanceled, and the last carries the load duration of 8.
        requester.retryPolicy.onRequestCompleted(load, 5, 8, true);
        for (int i = 0; i < 3; i++) assertEquals(new String[] {"loadStarted", "loadCompleted", "loadCanceled"}[i], events.events.get(i)[0]);
        assertEquals(8, ((source.LoadEventData) events.events.get(2)[1]).loadDurationMs);

        requester.prepared = false;
        requester.retryPolicy.onRequestStarted(load, 5, 6, 0);
        // Once the requester is no longer prepared, an error returns NO_RETRY and records no
        // event, so the count stays at 3.
        assertSame(LoadRunner.NO_RETRY, requester.retryPolicy.onLoadError(load, 0, 0, http(500), 1));
        assertEquals(3, events.events.size());
    }

    @Test
    public void loadErrorsScheduleRetriesByStatus() {
        ParsedLoad load = load();
        // A Retry-After of 120 seconds delays the next request by 120000 ms; the loader itself
        // never retries.
        load.format.trackType = Collections.singletonMap("Retry-After", Arrays.asList("120"));
        assertSame(LoadRunner.NO_RETRY, requester.retryPolicy.onLoadError(load, 0, 0, http(429), 1));
        assertTrue(reloadsAfter(120000));
        assertEquals("loadError", events.events.get(0)[0]);
        assertEquals(0, info.refreshCount);

        load.format.trackType = Collections.emptyMap();
        requester.retryPolicy.onLoadError(load, 0, 0, http(429), 1);
        // Without Retry-After, and for a plain IOException, the next request comes after 300000
        // ms.
        assertTrue(reloadsAfter(300000));
        requester.retryPolicy.onLoadError(load, 0, 0, new IOException("reset"), 1);
        assertTrue(reloadsAfter(300000));
        requester.chunkKey = new ChunkKey(0, 5000, null, Collections.emptyList(), Collections.emptyList());
        requester.retryPolicy.onLoadError(load, 0, 0, http(503), 1);
        // Once a ChunkKey with 5000 is known, a 503 waits 5000 ms instead of the 300000 ms
        // fallback.
        assertTrue(reloadsAfter(5000));

        // 410 stops steering: the loader is released, the pending retry is dropped, and a refresh runs.
        requester.retryPolicy.onLoadError(load, 0, 0, new IOException("reset"), 1);
        requester.retryPolicy.onLoadError(load, 0, 0, http(410), 1);
        assertTrue(requester.playlistLoader.released);
        // Even an hour later no request starts, and the one refresh that runs is counted; the
        // sixth event holds the 410 exception.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertNull(requester.playlistLoader.current);
        assertEquals(1, info.refreshCount);
        assertTrue(events.events.get(5)[3] instanceof HttpDataSource.InvalidResponseCodeException);
    }
}
