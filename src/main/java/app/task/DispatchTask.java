/*
 * Packs a deferred action into a Runnable so it can be posted to a handler or executor: kind picks
 * one of the actions in run(), and payload is the object that action works on, cast to the type it
 * expects. The actions cover track selector notifications, lifecycle dispatch, emoji font loading,
 * bandwidth re-estimation after a network change, surface and DRM session release, audio session
 * id updates, analytics events and view refreshes. Two constructors fix the kind for the player
 * cases, and run() hands two longer actions to private helpers.
 */
package app.task;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Trace;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;

import analytics.EventAction;
import analytics.EventCollector;

import audiosink.AudioOutput;
import audiosink.AudioRendererImpl;
import audiosink.AudioSinkImpl;

import bandwidth.BandwidthMeterImpl;
import bandwidth.NetworkChangeListener;
import bandwidth.PercentileWindow;

import callbacks.LoadCallback;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;

import common.ListenerRegistry;
import common.Logger;
import common.LooperHandler;
import common.MediaUtil;
import common.NetworkListenerRef;
import common.PooledMessage;
import common.StateTask;
import common.ThreadStateHolder;

import compat.ContextServices;

import controls.PlayerControls;

import diskcache.Editor;

import drm.DrmSessionHandle;
import drm.SessionReference;


import fonts.FontResult;

import graphics.TracingMigrationHelper;

import io.github.peerless2012.ass.media.widget.AssSubtitleCanvasView;

import java.nio.MappedByteBuffer;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import loader.LoaderAction;
import loader.LoaderTask;

import playback.PendingCounter;
import playback.PlaybackController;
import playback.PlaybackStateListener;

import player.ComponentListener;
import player.MessageException;
import player.InternalPlayer;
import player.PlayerImpl;
import player.PlayerMessage;

import provider.FontProviderHelper;

import render.FrameRenderer;

import spatial.SpatializerState;

import strings.CaseUtil;

import system.NoisyAudioReceiver;
import system.SystemServices;

import tracing.TraceSupport;

import video.SurfaceRenderer;

public final class DispatchTask implements Runnable {
    // Selects the action that run() performs on the payload
    public final int kind;
    /**
     * Object the selected action works on; its runtime type must match the cast run() uses for the
     * stored kind, or run() throws ClassCastException.
     */
    public final Object payload;

    public DispatchTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Re-estimates bandwidth after a network type change reported through a weakly held listener;
     * if the listener has been collected, nothing happens. Every meter field below is read and
     * written while holding the meter's monitor.
     */
    private final void updateNetworkRegion() {
        NetworkListenerRef reference = (NetworkListenerRef) payload;
        NetworkChangeListener listener = (NetworkChangeListener) reference.listenerRef.get();
        if (listener != null) {
            int networkType = reference.observer.getNetworkType();
            BandwidthMeterImpl meter = listener.meter;
            synchronized (meter) {
                int previousType = meter.networkType;
                // Acts only when no type has been recorded yet or the meter resets on every
                // change; otherwise the first recorded type sticks.
                if (previousType == 0 || meter.resetOnNetworkChange) {
                    // Skips the work when the type is unchanged, but only once a country is known,
                    // so a call made before the country is resolved still goes on.
                    if (previousType == networkType && meter.countryCode != null) {
                        return;
                    }
                    meter.networkType = networkType;
                    // Network types 0, 1 and 8 keep the current estimate
                    if (networkType != 1 && networkType != 0 && networkType != 8) {
                        // The country is resolved once and cached, and later type changes reuse
                        // it. The network's country ISO from the telephony service is preferred,
                        // with the default locale's country as the fallback, and both are
                        // upper-cased.
                        if (meter.countryCode == null) {
                            Context context = meter.context;
                            String deviceInfo = MediaUtil.deviceInfo;
                            String countryCode;
                            TelephonyManager telephonyManager;
                            String networkCountryIso;
                            if (context != null && (telephonyManager = (TelephonyManager) context.getSystemService("phone")) != null
                                    && !TextUtils.isEmpty(networkCountryIso = telephonyManager.getNetworkCountryIso())) {
                                countryCode = CaseUtil.toUpperInvariant(networkCountryIso);
                            } else {
                                countryCode = CaseUtil.toUpperInvariant(Locale.getDefault().getCountry());
                            }
                            meter.countryCode = countryCode;
                        }
                        meter.bitrateEstimate = meter.initialBitrateEstimate(networkType);
                        meter.clock.getClass();
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        // Flushes the pending sample before the reset, counting elapsed time only
                        // while a stream is active and 0 otherwise. Example: sampleStartTimeMs
                        // 1000, now 4000 and streamCount 2 give 3000 ms with the bytes gathered so
                        // far.
                        meter.notifyBandwidthSample(meter.streamCount > 0 ? (int) (elapsedRealtime - meter.sampleStartTimeMs) : 0, meter.sampleBytesTransferred, meter.bitrateEstimate);
                        // Starts a new sample window at now and clears the byte and time totals,
                        // so the new estimate is not mixed with data gathered on the old network.
                        meter.sampleStartTimeMs = elapsedRealtime;
                        meter.sampleBytesTransferred = 0L;
                        meter.totalBytesTransferred = 0L;
                        meter.totalElapsedTimeMs = 0L;
                        // Empties the sliding percentile so later estimates use only samples taken
                        // after the change.
                        PercentileWindow percentiles = meter.slidingPercentile;
                        percentiles.samples.clear();
                        percentiles.sortOrder = -1;
                        percentiles.nextSampleIndex = 0;
                        percentiles.totalWeight = 0;
                    }
                }
            }
        }
    }

    /**
     * Delivers a player message to its target on the current thread. markProcessed(true) sits in
     * finally, so the message is marked processed even when the handler throws. A MessageException
     * is logged and rethrown as a RuntimeException, and other exceptions pass through unchanged.
     */
    private final void deliverMessage() {
        PlayerMessage message = (PlayerMessage) payload;
        try {
            if (false) {
                throw (MessageException) null;
            }
            synchronized (message) {}
            try {
                message.target.handleMessage(message.type, message.content);
            } finally {
                message.markProcessed(true);
            }
            return;
        } catch (MessageException e) {
            Logger.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void run() {
        // Each case casts payload to its own type and returns. Any kind outside 0 to 28 reaches
        // default and treats payload as a FrameRenderer.
        switch (this.kind) {
            case 0:
                {
                    TrackSelectorImpl selector = (TrackSelectorImpl) payload;
                    // Notifies the player only on API 32 and above, and only when audio is
                    // constrained to the device and a spatializer is present and available.
                    // Message 10 goes to the internal player's handler, and a missing listener
                    // drops it.
                    if (selector.parameters.constrainAudioToDevice && Build.VERSION.SDK_INT >= 32) {
                        SpatializerState spatializer = selector.spatializer;
                        if (spatializer != null && spatializer.available) {
                            InternalPlayer internalPlayer = (InternalPlayer) selector.listener;
                            if (internalPlayer != null) {
                                internalPlayer.handler.obtainMessage(10, null).sendToTarget();
                            }
                        }
                    }
                    return;
                }
            case 1:
                {
                    androidx.activity.ReportFullyDrawnExecutorImpl runner = (androidx.activity.ReportFullyDrawnExecutorImpl) payload;
                    Runnable pending = runner.currentRunnable;
                    // The runnable is cleared only after it returns, so if it throws it stays set
                    // on the runner.
                    if (pending != null) {
                        pending.run();
                        runner.currentRunnable = null;
                    }
                    return;
                }
            case 2:
                androidx.activity.ComponentDialog.onBackPressedFallback((androidx.activity.ComponentDialog) payload);
                return;
            case 3:
                {
                    androidx.emoji2.text.FontRequestMetadataLoader emojiLoader = (androidx.emoji2.text.FontRequestMetadataLoader) payload;
                    Object lock = emojiLoader.lock;
                    synchronized (lock) {
                        // With no callback registered, the font fetch is skipped entirely.
                        if (emojiLoader.callback == null) {
                            return;
                        }
                    }
                    try {
                        FontResult font = emojiLoader.retrieveFontInfo();
                        int resultCode = font.resultCode;
                        if (resultCode == 2) {
                            Object retryLock = emojiLoader.lock;
                            synchronized (retryLock) {}
                        }
                        // Any result code other than 0 aborts the load with an exception, and the
                        // catch below reports it to the callback.
                        if (resultCode != 0) {
                            throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                        }
                        androidx.emoji2.text.MetadataRepo metadata;
                        try {
                            int traceLevel = TraceSupport.level;
                            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                            FontProviderHelper helper = emojiLoader.fontProviderHelper;
                            Context context = emojiLoader.context;
                            helper.getClass();
                            FontResult[] fontArray = {font};
                            // Builds the typeface from the fetched font and memory-maps the same
                            // font file. Both are needed to create the metadata repository, so if
                            // either is missing the load fails.
                            Typeface typeface = TracingMigrationHelper.impl.createFromFontInfo(context, fontArray, 0);
                            MappedByteBuffer buffer = SystemServices.mapFile(emojiLoader.context, font.uri);
                            if (buffer == null || typeface == null) {
                                throw new RuntimeException("Unable to open file.");
                            }
                            try {
                                // The trace sections nest: the inner one covers reading the
                                // metadata list, and each endSection in finally keeps begin and
                                // end paired even when reading throws.
                                Trace.beginSection("EmojiCompat.MetadataRepo.create");
                                metadata = new androidx.emoji2.text.MetadataRepo(typeface, androidx.emoji2.text.MetadataListReader.read(buffer));
                            } finally {
                                Trace.endSection();
                            }
                        } finally {
                            Trace.endSection();
                        }
                        // The callback is read again under the lock because it may have changed
                        // during the load. Null means the result is dropped. cleanUp() runs on success
                        // and on failure.
                        synchronized (emojiLoader.lock) {
                            LoadCallback callback = emojiLoader.callback;
                            if (callback != null) {
                                callback.onLoaded(metadata);
                            }
                        }
                        emojiLoader.cleanUp();
                    } catch (Throwable error) {
                        // Errors from the fetch, typeface, mapping or parsing steps reach whatever
                        // callback is registered at this moment, read under the lock as in the
                        // success path.
                        synchronized (emojiLoader.lock) {
                            LoadCallback callback = emojiLoader.callback;
                            if (callback != null) {
                                callback.onFailed(error);
                            }
                        }
                        emojiLoader.cleanUp();
                    }
                    return;
                }
            case 4:
                {
                    ProcessLifecycleOwner lifecycleOwner = (ProcessLifecycleOwner) payload;
                    androidx.lifecycle.LifecycleRegistry registry = lifecycleOwner.registry;
                    // ON_STOP can follow ON_PAUSE in the same run because the first step sets pauseSent.
                    if (lifecycleOwner.resumedCounter == 0) {
                        lifecycleOwner.pauseSent = true;
                        registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
                    }
                    if (lifecycleOwner.startedCounter == 0 && lifecycleOwner.pauseSent) {
                        registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                        lifecycleOwner.stopSent = true;
                    }
                    return;
                }
            case 5:
                {
                    // Unregisters the receiver held in the editor's readable slot from the context
                    // held in its value slot.
                    Editor editor = (Editor) payload;
                    ((Context) editor.valueHolder).unregisterReceiver((NoisyAudioReceiver) editor.readable);
                    return;
                }
            case 6:
                {
                    NoisyAudioReceiver receiver = (NoisyAudioReceiver) payload;
                    // Does nothing unless the receiver's state has been written.
                    if (receiver.state.written) {
                        receiver.owner.player.updatePlayback(3, false);
                    }
                    return;
                }
            case 7:
                ((PlaybackController) payload).delegate.refresh();
                return;
            // Decrements by one with no lower bound, so running this more times than the count was
            // raised makes it negative.
            case 8:
                ((PendingCounter) payload).pendingCount--;
                return;
            case 9:
                PlaybackStateListener.runUpdate((PlaybackStateListener) payload);
                return;
            case 10:
                updateNetworkRegion();
                return;
            case 11:
                {
                    SurfaceRenderer renderer = (SurfaceRenderer) payload;
                    Surface surface = renderer.surface;
                    // Detaches the surface from every listening player before releasing it, so no
                    // player is left holding a released surface. The texture and surface are then
                    // released and both fields cleared, so a second run does nothing.
                    if (surface != null) {
                        for (ComponentListener listener : (CopyOnWriteArrayList<ComponentListener>) renderer.listeners) {
                            listener.player.setSurface(null);
                        }
                    }
                    SurfaceTexture texture = renderer.surfaceTexture;
                    if (texture != null) {
                        texture.release();
                    }
                    if (surface != null) {
                        surface.release();
                    }
                    renderer.surfaceTexture = null;
                    renderer.surface = null;
                    return;
                }
            case 12:
                MaterialButton.a((MaterialButton) payload);
                return;
            case 13:
                ((CarouselLayoutManager) payload).refreshKeylineState();
                return;
            case 14:
                AssSubtitleCanvasView.a((AssSubtitleCanvasView) payload);
                return;
            case 15:
                {
                    LoaderTask task = (LoaderTask) payload;
                    // Hands a LoaderAction of kind 5 for this task to the task's own executor,
                    // passing true as the flag.
                    task.executor.execute(new LoaderAction(task, 5), true);
                    return;
                }
            case 16:
                {
                    PlayerImpl playerImpl = (PlayerImpl) payload;
                    ThreadStateHolder holder = playerImpl.sessionIdHolder;
                    Context context = playerImpl.context;
                    String deviceInfo = MediaUtil.deviceInfo;
                    // AudioManager returns -1 when it cannot generate an id, and that case is
                    // stored as 0.
                    int generateAudioSessionId = SystemServices.getAudioManager(context).generateAudioSessionId();
                    if (generateAudioSessionId == -1) {
                        generateAudioSessionId = 0;
                    }
                    holder.getClass();
                    // Reads the copy of the state that belongs to the calling thread: the
                    // background copy on the background looper, otherwise the foreground copy.
                    // checkState throws IllegalStateException when called on neither looper.
                    Looper looper = Looper.myLooper();
                    Object state;
                    if (looper == ((LooperHandler) holder.backgroundHandler).handler.getLooper()) {
                        state = holder.backgroundState;
                    } else {
                        com.google.common.base.Preconditions.checkState(looper == ((LooperHandler) holder.foregroundHandler).handler.getLooper());
                        state = holder.foregroundState;
                    }
                    // When the id has changed, the foreground copy is updated at once. A StateTask
                    // carrying the new id is posted to the background handler only if its thread
                    // is still alive. The internal player gets message 40 with the id at the front
                    // of its queue, ahead of messages already waiting. Example: stored 0 and
                    // generated 17 lead to message 40 carrying 17.
                    if (((Integer) state).intValue() != generateAudioSessionId) {
                        Integer sessionId = generateAudioSessionId;
                        holder.foregroundState = sessionId;
                        StateTask stateTask = new StateTask(holder, sessionId, 0);
                        LooperHandler background = (LooperHandler) holder.backgroundHandler;
                        if (background.handler.getLooper().getThread().isAlive()) {
                            background.post(stateTask);
                        }
                        LooperHandler internalHandler = playerImpl.internalPlayer.handler;
                        PooledMessage pooled = internalHandler.obtainMessage(40, generateAudioSessionId, 0);
                        Handler handler = internalHandler.handler;
                        Message message = pooled.message;
                        message.getClass();
                        handler.sendMessageAtFrontOfQueue(message);
                        // The pooled wrapper is recycled only after its Message has been sent.
                        pooled.recycle();
                    }
                    return;
                }
            case 17:
                {
                    EventCollector collector = ((InternalPlayer) payload).analytics;
                    // Reports analytics event 1034, stamped with the collector's current event
                    // time.
                    collector.sendEvent(collector.currentEventTime(), 1034, new EventAction(29));
                    return;
                }
            case 18:
                deliverMessage();
                return;
            case 19:
                {
                    EventCollector collector = (EventCollector) payload;
                    // The event is sent before the listeners are released, so they still receive
                    // it.
                    collector.sendEvent(collector.currentEventTime(), 1028, new EventAction(10));
                    collector.listeners.release();
                    return;
                }
            case 20:
                ((AudioOutput) payload).release();
                return;
            case 21:
                {
                    ListenerRegistry registry = (ListenerRegistry) payload;
                    registry.getClass();
                    // The event is sent only on the registry's own thread; on any other thread
                    // this task does nothing.
                    if (Thread.currentThread() == registry.thread) {
                        registry.sendEvent(-1, new EventAction(9));
                    }
                    return;
                }
            case 22:
                {
                    AudioSinkImpl sink = (AudioSinkImpl) payload;
                    // Once at least 300000 us (300 ms) is pending, the renderer is flagged for a
                    // reset and the count restarts at 0. Example: 350000 triggers it, while 299999
                    // leaves both unchanged.
                    if (sink.pendingDurationUs >= 300000L) {
                        ((AudioRendererImpl) sink.owner.renderer).resetRequested = true;
                        sink.pendingDurationUs = 0L;
                    }
                    return;
                }
            case 23:
                {
                    View view = (View) payload;
                    // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                    ContextServices.getService(view.getContext(), InputMethodManager.class).showSoftInput(view, 1);
                    return;
                }
            case 24:
                {
                    SessionReference reference = (SessionReference) payload;
                    // The released flag makes this run once. Only on the first run is the session
                    // released and the reference removed from its manager, and a null session
                    // skips just the release.
                    if (!reference.released) {
                        DrmSessionHandle session = reference.session;
                        if (session != null) {
                            session.release(reference.eventDispatcher);
                        }
                        reference.manager.references.remove(reference);
                        reference.released = true;
                    }
                    return;
                }
            // Releases the session with no event dispatcher.
            case 25:
                ((DrmSessionHandle) payload).release(null);
                return;
            case 26:
                {
                    DefaultTimeBar timeBar = (DefaultTimeBar) payload;
                    timeBar.stopScrubbing(false);
                    return;
                }
            case 27:
                ((PlayerControls) payload).refresh();
                return;
            case 28:
                ((PlayerView) payload).invalidate();
                return;
            default:
                ((FrameRenderer) payload).render();
                return;
        }
    }

    /**
     * Fixes kind 17; the int argument is ignored.
     */
    public DispatchTask(InternalPlayer internalPlayer, int unused) {
        this.kind = 17;
        this.payload = internalPlayer;
    }

    /**
     * Fixes kind 18 and stores only the message; the player argument is not kept.
     */
    public DispatchTask(InternalPlayer internalPlayer, PlayerMessage message) {
        this.kind = 18;
        this.payload = message;
    }
}
