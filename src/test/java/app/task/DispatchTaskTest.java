/*
 * Drives DispatchTask, which runs a different action for each integer kind on the payload it is
 * given, with one Robolectric test per group of libraries. Each case sets up the payload's fields
 * by hand, calls run, and asserts the side effects on that payload or on the shared PlayerImpl.
 * Work posted to Robolectric's paused main looper only takes effect after idle() drains it, so
 * several checks come after an idle call. Messages sent to the internal player are checked on its
 * handler's queue with hasMessages.
 */
package app.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import analytics.EventCollector;
import android.content.*;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import androidx.lifecycle.*;
import androidx.media3.exoplayer.ExoPlayer;
import audiosink.*;
import bandwidth.*;
import common.*;
import diskcache.Editor;
import drm.*;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import player.*;
import spatial.SpatializerState;
import system.NoisyAudioReceiver;
import video.SurfaceRenderer;

/** DispatchTask's roles, grouped by the library they belong to. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {
    /**
     * Application context from Robolectric; it backs the player, the receiver, the dialog and the
     * input method manager, and its shadow lists the registered receivers.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * One player per test instance; the kind 16 case, the noisy-audio case and the surface case
     * read its internal player, session-id holder, play-when-ready flag and surface.
     */
    final PlayerImpl player = new PlayerImpl(new ExoPlayer.Builder(context));

    /**
     * Builds a new DispatchTask for each call, so the task keeps nothing between runs; whatever is
     * remembered lives in the payload.
     */
    static void run(int kind, Object payload) {
        new DispatchTask(kind, payload).run();
    }

    /**
     * Runs every task queued on the paused main looper, so work posted by a run becomes visible to
     * the following asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void media3PlayerAndAudioRoles() throws Exception {
        // Kind 0 with a track selector: audio constrained to the device but a spatializer that is
        // not available queues no message 10 on the internal player.
        TrackSelectorImpl selector = new TrackSelectorImpl();
        selector.parameters.constrainAudioToDevice = true;
        selector.spatializer = new SpatializerState();
        selector.listener = player.internalPlayer;
        run(0, selector);
        assertFalse(player.internalPlayer.handler.handler.hasMessages(10));
        // Once the spatializer reports it is available, the same kind 0 run queues message 10
        // through the selector's listener.
        selector.spatializer.available = true;
        run(0, selector);
        assertTrue(player.internalPlayer.handler.handler.hasMessages(10));

        // Editor mode 2 (AudioBecomingNoisyManager): kind 6 pauses while registered, kind 5 unregisters.
        Editor noisy = new Editor(context, Looper.getMainLooper(), Looper.getMainLooper(), new ComponentListener(player), new util.PlaybackControlsView());
        // Registering the receiver with the application first makes the later unregister visible
        // as an empty receiver list.
        context.registerReceiver((NoisyAudioReceiver) noisy.readable, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The flag is set before the broadcast so the receive path runs with the manager counted
        // as registered.
        noisy.written = true;
        player.setPlayWhenReady(true);
        ((NoisyAudioReceiver) noisy.readable).onReceive(context, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Idles before the check so that any work the receiver posted to the main looper has
        // reached the player.
        idle();
        assertFalse(player.getPlayWhenReady());
        // Detaching and then idling removes the receiver from the application, as the empty list
        // below shows.
        noisy.detachFromHandler();
        idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        // After detaching, a kind 6 run leaves play-when-ready at true.
        player.setPlayWhenReady(true);
        run(6, noisy.readable);
        assertTrue(player.getPlayWhenReady());

        // Kind 16: a new audio session id becomes the state and message 40 goes to the internal player.
        common.ThreadStateHolder holder = player.sessionIdHolder;
        // Both halves share one main-looper handler, so the background update is only delivered by
        // idle().
        holder.backgroundHandler = holder.foregroundHandler = new LooperHandler(new Handler(Looper.getMainLooper()));
        // -5 marks the old state, which the new session id has to replace.
        holder.backgroundState = holder.foregroundState = -5;
        // Kind 16 writes the new id into the foreground state at once and queues message 40 to the
        // internal player.
        run(16, player);
        assertNotEquals(-5, holder.foregroundState);
        assertTrue(player.internalPlayer.handler.handler.hasMessages(40));
        // The background copy only matches the foreground one after the posted update runs.
        idle();
        assertEquals(holder.foregroundState, holder.backgroundState);

        InternalPlayer internal = player.internalPlayer;
        EventCollector collector = new EventCollector();
        // Kind 19 sends one event whose second field is 1028 and releases the collector's
        // listeners.
        run(19, collector);
        assertEquals(1028, collector.sent.get(0)[1]);
        assertTrue(collector.listeners.released);

        // The message's target throws a checked MessageException that carries its type, here 3.
        PlayerMessage failing = new PlayerMessage((type, content) -> { throw new MessageException("bad " + type); }, 3, null);
        try {
            // The two-argument task rethrows the failure wrapped in a RuntimeException, and the
            // message is still marked processed.
            new DispatchTask(internal, failing).run();
            fail();
        } catch (RuntimeException expected) {
            assertEquals("bad 3", expected.getCause().getMessage());
        }
        assertTrue(failing.processed);

        ListenerRegistry registry = new ListenerRegistry();
        // Run from a thread other than the test's own, which Robolectric makes the main thread,
        // kind 21 sends nothing; the same run on the test thread sends an event with -1 first.
        Thread other = new Thread(() -> run(21, registry));
        other.start();
        other.join();
        assertEquals(0, registry.sentEvents.size());
        run(21, registry);
        assertEquals(-1, registry.sentEvents.get(0)[0]);

        AudioSinkImpl sink = new AudioSinkImpl();
        sink.owner = new AudioSinkImpl.Listener();
        AudioRendererImpl renderer = new AudioRendererImpl();
        sink.owner.renderer = renderer;
        sink.pendingDurationUs = 299999;
        // Kind 22 leaves the renderer alone at 299999; at 300000 it requests a reset and clears
        // the pending duration to 0.
        run(22, sink);
        assertFalse(renderer.resetRequested);
        sink.pendingDurationUs = 300000;
        run(22, sink);
        assertTrue(renderer.resetRequested);
        assertEquals(0, sink.pendingDurationUs);
    }

    @Test
    public void media3NetworkSurfaceAndDrmRoles() {
        // Meter with one open stream, 500 bytes transferred and one percentile sample; the
        // observer reports network type 4.
        BandwidthMeterImpl meter = new BandwidthMeterImpl();
        meter.streamCount = 1;
        meter.sampleBytesTransferred = 500;
        meter.slidingPercentile.samples.add(1);
        NetworkTypeObserver observer = new NetworkTypeObserver();
        observer.networkType = 4;
        NetworkChangeListener listener = new NetworkChangeListener(meter);
        NetworkListenerRef reference = new NetworkListenerRef(listener, observer);
        // Between the two kind 10 runs exactly one sample of 500 bytes is reported, and afterwards
        // the byte count and the percentile samples are empty.
        run(10, reference);
        run(10, reference);
        assertEquals(4, meter.networkType);
        assertNotNull(meter.countryCode);
        assertEquals(1000000, meter.bitrateEstimate);
        assertEquals(1, meter.reportedSamples.size());
        assertEquals(500, meter.reportedSamples.get(0)[1]);
        assertEquals(0, meter.sampleBytesTransferred);
        assertTrue(meter.slidingPercentile.samples.isEmpty());

        SurfaceRenderer surfaces = new SurfaceRenderer();
        surfaces.surfaceTexture = new SurfaceTexture(0);
        surfaces.surface = new Surface(surfaces.surfaceTexture);
        surfaces.listeners.add(new ComponentListener(player));
        player.surface = surfaces.surface;
        // Kind 11 releases the texture and surface and clears the player's surface through the
        // registered component listener, leaving all three null.
        run(11, surfaces);
        assertNull(player.surface);
        assertNull(surfaces.surface);
        assertNull(surfaces.surfaceTexture);

        int[] releases = new int[1];
        SessionReference session = new SessionReference();
        session.session = dispatcher -> releases[0]++;
        session.manager = new SessionReference.Manager();
        session.manager.references.add(session);
        // Kind 24 releases the session and removes it from its manager; the second run adds no
        // release, so the count stays at 1.
        run(24, session);
        run(24, session);
        assertEquals(1, releases[0]);
        assertTrue(session.manager.references.isEmpty());
    }

    @Test
    public void androidxAndFrameworkRoles() throws Exception {
        int[] runs = new int[1];
        androidx.activity.ReportFullyDrawnExecutorImpl executor = new androidx.activity.ReportFullyDrawnExecutorImpl();
        executor.currentRunnable = () -> runs[0]++;
        // Kind 1 runs the executor's current runnable once; a second run adds nothing, so the
        // counter stays at 1.
        run(1, executor);
        run(1, executor);
        assertEquals(1, runs[0]);

        androidx.activity.ComponentDialog dialog = new androidx.activity.ComponentDialog(context);
        dialog.setOnCancelListener(d -> runs[0]++);
        dialog.show();
        // Kind 2 cancels the dialog; after idling, the cancel listener has raised the shared
        // counter to 2 and the dialog is hidden.
        run(2, dialog);
        idle();
        assertEquals(2, runs[0]);
        assertFalse(dialog.isShowing());

        // A small temp file gives the loader a real file URI to open.
        File font = File.createTempFile("emoji", ".ttf");
        Files.write(font.toPath(), new byte[] {1, 2, 3, 4});
        androidx.emoji2.text.FontRequestMetadataLoader loader = new androidx.emoji2.text.FontRequestMetadataLoader();
        loader.context = context;
        loader.fontInfo = new fonts.FontResult(Uri.fromFile(font), 0);
        // With no callback set, kind 3 performs no clean-up.
        run(3, loader);
        assertEquals(0, loader.cleanUps);
        callbacks.LoadCallback callback = loader.callback = new callbacks.LoadCallback();
        // With a callback, the loaded result is delivered and one clean-up runs.
        run(3, loader);
        assertNotNull(callback.loaded);
        assertEquals(1, loader.cleanUps);
        callback = loader.callback = new callbacks.LoadCallback();
        // A font result with status 1 fails the callback with a message naming that status and
        // still cleans up, which makes two.
        loader.fontInfo = new fonts.FontResult(Uri.fromFile(font), 1);
        run(3, loader);
        assertEquals("fetchFonts result is not OK. (1)", callback.failure.getMessage());
        assertEquals(2, loader.cleanUps);
        font.delete();

        ProcessLifecycleOwner owner = new ProcessLifecycleOwner();
        owner.pauseSent = owner.stopSent = false;
        owner.resumedCounter = 1;
        // Kind 4 dispatches nothing while the resumed counter is 1; at 0 it sends ON_PAUSE then
        // ON_STOP and sets stopSent.
        run(4, owner);
        assertTrue(owner.registry.handled.isEmpty());
        owner.resumedCounter = 0;
        run(4, owner);
        assertEquals(Arrays.asList(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), owner.registry.handled);
        assertTrue(owner.stopSent);

        View view = new View(context);
        // Kind 23 makes the soft keyboard visible for the view.
        run(23, view);
        assertTrue(shadowOf(context.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }
}
