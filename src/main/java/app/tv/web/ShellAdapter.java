/*
 * Bridges an Android TV shell's web pages to native code and serves as a set of small adapters.
 * The class holds one integer kind and one untyped delegate, and each method casts that delegate
 * to the type it needs. Messages posted from the app's own pages become validated JSON requests:
 * some start playback, close the shell or queue an update check, and the rest go to a background
 * executor. Replies return through a reply proxy. Other methods report steering-manifest load
 * results and schedule reloads, pass calls through to a WebView provider factory, attach inset
 * callbacks to a bottom sheet, and build focus-styled TV widgets on an Activity. A static helper
 * maps a file name to a MIME type.
 */
package app.tv.web;

import access.ViewCommand;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.SpecialEffectsController;

import base.Handle;

import boundary.BoundaryUtil;

import android.os.CancellationSignal;

import kotlin.jvm.internal.Intrinsics;

import com.google.common.collect.Maps;
import collect.MappedEntry;

import com.garratec.android.AuthHelper;
import com.garratec.android.ClickDispatcher;
import com.garratec.android.FocusScaleListener;
import com.garratec.android.HiDrmSegmenter;
import com.garratec.android.PlaybackActivity;
import com.garratec.android.TvShellActivity;
import com.garratec.android.TvUpdater;
import com.garratec.android.UiTask;
import com.garratec.android.UpdateVerifyRunnable;
import com.garratec.tv.R;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import common.KeyValueJoiner;
import com.google.common.base.Function;
import common.SplitIterator;
import common.SplitStrategy;

import compat.InsetsListener;
import compat.InsetsSnapshot;
import compat.ViewTags;

import okhttp3.ConnectionPool;

import factory.ObjectFactory;

import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import loader.LoadCallback;
import loader.LoadRunner;
import loader.LoadTask;
import loader.ParsedLoad;
import loader.RetryAction;

import util.HandlerWrapper;
import common.MediaUtil;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.json.JSONObject;

import playlist.ChunkKey;
import playlist.DispatchTask;
import playlist.ManifestRequester;
import playlist.StateTask;

import provide.InstanceSource;

import sheet.EdgeCallback;
import sheet.SheetDialog;

import source.LoadEventData;

import store.StoreHandle;

import support.JsonHelper;
import app.ts.MultiState;

import tasks.ShellTask;

import text.CueTimeline;

import wiring.Blueprint;
import wiring.PairProduct;
import wiring.Product;

/**
 * Every method casts delegate to its own expected type, so an instance works only for the methods
 * whose type matches what it was built with; any other call throws ClassCastException.
 */
public final class ShellAdapter implements WebMessageListenerBoundaryInterface, SplitStrategy, CancellationSignal.OnCancelListener,
        Function, Maps.EntryTransformer, LoadCallback, CueTimeline, ViewCommand, InstanceSource,
        InsetsListener, ObjectFactory {

    /**
     * The field is read only in get(), where 25 selects PairProduct and every other value selects
     * Product; the constructors also store it.
     */
    public final int kind;
    /**
     * Not final, because the (int, boolean) constructor leaves it null and callers such as
     * onPostMessage assign it afterwards.
     */
    public Object delegate;

    public ShellAdapter(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    /**
     * Kind 29 gets a new ConnectionPool, and every other kind gets an empty CopyOnWriteArrayList.
     * The not-null check runs on a constant, so it cannot fail.
     */
    public ShellAdapter(int kind) {
        this.kind = kind;
        switch (kind) {
            case 29:
                Intrinsics.checkNotNullParameter(TimeUnit.MINUTES, "timeUnit");
                this.delegate = new ConnectionPool();
                return;
            default:
                this.delegate = new CopyOnWriteArrayList();
                return;
        }
    }

    /**
     * delegate stays null here, so it must be set before any method that casts it is called; the
     * boolean exists only to pick this overload.
     */
    public ShellAdapter(int kind, boolean ignored) {
        this.kind = kind;
    }

    /**
     * The map is copied before it is wrapped, so later changes to options.experiments do not show through.
     * The copy itself cannot be modified.
     */
    public ShellAdapter(com.bumptech.glide.GlideExperiments.Builder options) {
        this.kind = 19;
        this.delegate = Collections.unmodifiableMap(new HashMap(options.experiments));
    }

    @Override
    public int getVersion() {
        // The version number this listener reports to the WebView boundary layer.
        return 1;
    }

    @Override
    public void onPostMessage(WebView view, InvocationHandler handler, Uri sourceOrigin,
            boolean isMainFrame, InvocationHandler jsReplyProxy) {
        // Assigned only after the payload has been confirmed to be a string.
        String requestJson;
        WebMessageBoundaryInterface message =
                (WebMessageBoundaryInterface)
                        BoundaryUtil.castTo(
                                WebMessageBoundaryInterface.class, handler);
        // Each transferred port is wrapped in a kind 11 adapter whose delegate is filled in right
        // after construction, since that constructor leaves it empty.
        InvocationHandler[] ports = message.getPorts();
        ShellAdapter[] wrappedPorts = new ShellAdapter[ports.length];
        for (int i = 0; i < ports.length; i++) {
            ShellAdapter wrappedPort = new ShellAdapter(11, false);
            wrappedPort.delegate =
                    (WebMessagePortBoundaryInterface)
                            BoundaryUtil.castTo(
                                    WebMessagePortBoundaryInterface.class, ports[i]);
            wrappedPorts[i] = wrappedPort;
        }
        MultiState messageData;
        // With payload support, type 0 is read as a string, type 1 as an array buffer, and any
        // other type becomes null, which stops handling at the next check. Without payload
        // support, the older getData string accessor is used.
        if (WebFeature.MESSAGE_PAYLOAD.isSupported()) {
            WebMessagePayloadBoundaryInterface payload =
                    (WebMessagePayloadBoundaryInterface)
                            BoundaryUtil.castTo(
                                    WebMessagePayloadBoundaryInterface.class,
                                    message.getMessagePayload());
            messageData =
                    switch (payload.getType()) {
                        case 0 -> new MultiState(payload.getAsString());
                        case 1 -> new MultiState(payload.getAsArrayBuffer());
                        default -> null;
                    };
        } else {
            messageData = new MultiState(message.getData());
        }
        // Unknown payload types are dropped silently, with no reply.
        if (messageData == null) return;
        JsReplyProxyBoundaryInterface boundary =
                (JsReplyProxyBoundaryInterface)
                        BoundaryUtil.castTo(
                                JsReplyProxyBoundaryInterface.class, jsReplyProxy);
        // getOrCreatePeer runs the supplier only when no peer is attached to this reply proxy yet,
        // so the ReplyProxy is built on first use.
        ReplyProxy reply =
                ((ReplyProxy)
                        boundary.getOrCreatePeer(
                                () -> new ReplyProxy(boundary)));
        // This cast runs before the origin check, so a delegate that is not a HiDrmSegmenter
        // holding a TvShellActivity throws even for messages that would be ignored.
        TvShellActivity shell =
                (TvShellActivity) ((HiDrmSegmenter) delegate).session;
        // only messages from the main frame of the app's own pages are handled
        if (!isMainFrame
                || !AuthHelper.isAppAssetUrl(sourceOrigin.toString()))
            return;
        // size holds the accessor type, where 0 means string. Any other value, such as an
        // ArrayBuffer, throws IllegalStateException. The throw sits outside the try below, so it
        // leaves onPostMessage instead of being swallowed.
        int dataType = messageData.size;
        if (dataType != 0) {
            throw new IllegalStateException(
                    "Wrong data accessor type detected. "
                            + (dataType != 0 ? dataType != 1 ? "Unknown" : "ArrayBuffer" : "String")
                            + " expected, but got "
                            + "String");
        }
        requestJson = (String) messageData.data;
        // Null bodies and bodies over 65536 characters are ignored without a reply; for example, a
        // 70000-character message is dropped.
        if (requestJson == null || requestJson.length() > 65536) return;
        // Any failure inside this block is caught at the end and discarded without a reply, so the
        // page gets no answer. This covers malformed JSON, the IllegalArgumentException from
        // validation and a rejected update task.
        try {
            JSONObject request = new JSONObject(requestJson);
            String requestId = com.garratec.android.PlayerUtils.getJsonString("id", request);
            // The id must be 1 to 64 letters, digits, underscores or hyphens; "req_7" passes,
            // while "" or "a b" ends handling, because there would be no valid id to echo back.
            if (!requestId.matches("[A-Za-z0-9_-]{1,64}")) return;
            // The op field is read again in each branch, and the first match wins.
            if ("play"
                    .equals(com.garratec.android.PlayerUtils.getJsonString("op", request))) {
                String episodeId = com.garratec.android.PlayerUtils.getJsonString("episodeId", request);
                String animeId = com.garratec.android.PlayerUtils.getJsonString("animeId", request);
                // episodeId needs 4 to 100 characters from the same set; animeId may be empty or 1
                // to 100 characters. Failing either throws, and the outer catch turns that into a
                // silent drop.
                if (!episodeId.matches("[A-Za-z0-9_-]{4,100}")
                        || (!animeId.isEmpty() && !animeId.matches("[A-Za-z0-9_-]{1,100}")))
                    throw new IllegalArgumentException();
                // apply() stores the value asynchronously, so the write does not block the message
                // thread before the playback screen launches.
                shell.getSharedPreferences("tv-playback", 0)
                        .edit()
                        .putString("lastAnimeId", animeId)
                        .apply();
                // The flag is set before startActivity, so it is already true when the activity
                // returns.
                shell.playerReturnPending = true;
                // optBoolean yields false when "restart" is absent, so playback restarts only when
                // the page asks for it.
                shell.startActivity(
                        new Intent(shell, PlaybackActivity.class)
                                .putExtra("episodeId", episodeId)
                                .putExtra("tvAnimeId", animeId)
                                .putExtra("tvRestart", request.optBoolean("restart")));
                // The page gets {"id":..., "ok":true, "data":{"started":true}} once the launch
                // intent has been issued, not when playback begins.
                reply.post(
                        com.garratec.android.PlayerUtils.buildJsonObject(
                                        "id",
                                        requestId,
                                        "ok",
                                        true,
                                        "data",
                                        com.garratec.android.PlayerUtils.buildJsonObject(
                                                "started", true))
                                .toString());
                return;
            }
            if ("exit"
                    .equals(com.garratec.android.PlayerUtils.getJsonString("op", request))) {
                // Exit closes the shell activity and sends no reply.
                shell.finish();
                return;
            }
            if ("installUpdate"
                    .equals(com.garratec.android.PlayerUtils.getJsonString("op", request))) {
                TvUpdater updater = shell.updater;
                // The verification runs later on the updater's own executor, so the immediate ok
                // reply only confirms the task was queued. If that executor rejects the task, the
                // outer catch drops the request with no reply.
                updater.executor.execute(
                        new UpdateVerifyRunnable(updater, 0));
                reply.post(
                        com.garratec.android.PlayerUtils.buildJsonObject(
                                        "id",
                                        requestId,
                                        "ok",
                                        true,
                                        "data",
                                        new JSONObject())
                                .toString());
                return;
            }
            // Every other op, including a missing one, goes to a ShellTask with mode 2 on the
            // shell executor; the task receives the id, the parsed request and the reply proxy.
            try {
                shell.executor.execute(
                        new ShellTask(
                                shell,
                                requestId,
                                request,
                                reply,
                                2));
            } catch (RejectedExecutionException busy) {
                // When the executor refuses the task, the page gets ok:false with status 429 and a
                // message asking it to wait for the current request.
                reply.post(
                        com.garratec.android.PlayerUtils.buildJsonObject(
                                        "id",
                                        requestId,
                                        "ok",
                                        false,
                                        "error",
                                        com.garratec.android.PlayerUtils.buildJsonObject(
                                                "status",
                                                429,
                                                "message",
                                                "Aguarde a solicitação atual."))
                                .toString());
            }
        } catch (Exception ignored) {}
    }

    @Override
    public String[] getSupportedFeatures() {
        // The feature names this listener advertises to the boundary layer.
        return new String[] {"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    @Override
    public long checkZero(int value) {
        // Throws IllegalArgumentException for any nonzero value; returns 0 for 0.
        com.google.common.base.Preconditions.checkArgument(value == 0);
        return 0L;
    }

    @Override
    public int signOf(long value) {
        // Negative inputs give 0, and zero or positive inputs give -1; for example, -5 gives 0 and
        // both 0 and 7 give -1.
        if (value < 0L) return 0;
        return -1;
    }

    @Override
    public void onRequestStarted(
            LoadTask loadable,
            long elapsedRealtimeMs,
            long loadDurationMs,
            int bytesLoaded) {
        ParsedLoad loadEventInfo = (ParsedLoad) loadable;
        ManifestRequester manifestRequester = (ManifestRequester) delegate;
        // Events that arrive before the requester is prepared are dropped.
        if (!manifestRequester.prepared) {
            return;
        }
        LoadEventData mediaLoadData =
                ManifestRequester.toLoadEvent(
                        loadEventInfo, elapsedRealtimeMs, loadDurationMs);
        JsonHelper eventDispatcher = manifestRequester.sourceInfo;
        // getClass() is used only as a null check and throws NullPointerException if sourceInfo is
        // null. The -9223372036854775807 arguments equal Long.MIN_VALUE + 1, the value this code
        // treats as an unset time.
        eventDispatcher.getClass();
        eventDispatcher.loadStarted(mediaLoadData, 8, -1, null, 0, null, -9223372036854775807L, -9223372036854775807L, bytesLoaded);
    }

    @Override
    public void onLoadCompleted(
            LoadTask loadable,
            long elapsedRealtimeMs,
            long loadDurationMs) {
        ParsedLoad loadEventInfo = (ParsedLoad) loadable;
        // Results are ignored until the requester is prepared, which leaves chunkKey, the playlist
        // URI and the schedule unchanged.
        if (!((ManifestRequester) delegate).prepared) {
            return;
        }
        ChunkKey chunk = (ChunkKey) loadEventInfo.result;
        chunk.getClass();
        ManifestRequester requester = (ManifestRequester) delegate;
        // The latest chunk is stored first because onLoadError reads chunkKey to choose its retry
        // delay.
        requester.chunkKey = chunk;
        requester.eventDispatcher.dispatch(
                new UiTask(
                        this,
                        chunk,
                        2));
        requester = (ManifestRequester) delegate;
        Uri uri = requester.playlistUri;
        uri.getClass();
        Uri remoteLocation = chunk.uri;
        // If the chunk gives no URI, the playlist URI is kept. Otherwise the chunk URI is used as
        // is when uriIndices reports something other than -1 in its first slot, and in all other
        // cases it is resolved against the current playlist URI.
        if (remoteLocation != null) {
            String remote = remoteLocation.toString();
            uri =
                    remote != null && MediaUtil.uriIndices(remote)[0] != -1
                            ? remoteLocation
                            : MediaUtil.resolveUri(uri.toString(), remoteLocation.toString());
        }
        requester.playlistUri = uri;
        long callbackDelayUs = chunk.offsetUs;
        // An unset offset falls back to 300000. Whatever value results is passed straight to
        // postDelayed as the delay for the next DispatchTask with mode 0.
        if (callbackDelayUs == -9223372036854775807L) {
            callbackDelayUs = 300000L;
        }
        HandlerWrapper eventListener = ((ManifestRequester) delegate).eventListener;
        eventListener.getClass();
        ManifestRequester manifestRequester = (ManifestRequester) delegate;
        DispatchTask runnable =
                new DispatchTask(
                        manifestRequester, 0);
        eventListener.handler.postDelayed(runnable, callbackDelayUs);
        LoadEventData mediaLoadData =
                ManifestRequester.toLoadEvent(
                        loadEventInfo, elapsedRealtimeMs, loadDurationMs);
        JsonHelper eventDispatcher = ((ManifestRequester) delegate).sourceInfo;
        eventDispatcher.getClass();
        eventDispatcher.loadCompleted(mediaLoadData, 8);
    }

    @Override
    public RetryAction onLoadError(
            LoadTask loadable,
            long elapsedRealtimeMs,
            long loadDurationMs,
            IOException error,
            int errorCount) {
        ParsedLoad loadEventInfo = (ParsedLoad) loadable;
        ManifestRequester requester = (ManifestRequester) delegate;
        // Unprepared requesters get no schedule and no events.
        if (!requester.prepared) return LoadRunner.NO_RETRY;
        // Errors that are not HTTP response-code errors get Integer.MAX_VALUE, which falls through
        // to the default branch.
        int httpResponseCode =
                error instanceof HttpDataSource.InvalidResponseCodeException ? ((HttpDataSource.InvalidResponseCodeException) error).responseCode : Integer.MAX_VALUE;
        long retryDelayMs;
        // A 410 releases the playlist loader and clears pending handler work. The unset sentinel
        // then blocks a reload and marks the error as a failure.
        if (httpResponseCode == 410) {
            LoadRunner playlistLoader = requester.playlistLoader;
            playlistLoader.getClass();
            playlistLoader.release(null);
            HandlerWrapper eventListener = requester.eventListener;
            eventListener.getClass();
            eventListener.clear();
            retryDelayMs = -9223372036854775807L;
        } else if (httpResponseCode == 429) {
            // For 429, Retry-After is read as seconds and converted to a delay: "30" becomes
            // 30000. A missing header keeps 300000, and an unparsable one logs a warning and keeps
            // 300000.
            List<String> retryAfterHeaders =
                    loadEventInfo.format.trackType.get("Retry-After");
            retryDelayMs = 300000L;
            if (retryAfterHeaders != null) {
                try {
                    retryDelayMs =
                            Long.parseLong(
                                            (String)
                                                    retryAfterHeaders.get(0))
                                    * 1000;
                } catch (NumberFormatException exception) {
                    MediaUtil.warn(
                            "SteeringManifestTracker",
                            "Retry-After header string doesn't contain a"
                                    + " parsable long");
                }
            }
        } else {
            // Other errors reuse the last chunk's offset, or 300000 when no chunk has been stored
            // or its offset is unset.
            ChunkKey chunk = requester.chunkKey;
            retryDelayMs =
                    chunk == null || (chunk.offsetUs == -9223372036854775807L)
                            ? 300000
                            : chunk.offsetUs;
        }
        // Retrying is done by posting a DispatchTask with mode 1 after the chosen delay, not by
        // the loader.
        if (retryDelayMs != -9223372036854775807L) {
            HandlerWrapper eventListener = requester.eventListener;
            eventListener.getClass();
            DispatchTask dispatchTask =
                    new DispatchTask(
                            requester, 1);
            eventListener.handler.postDelayed(dispatchTask, retryDelayMs);
        }
        // Only the 410 path reaches this point with the sentinel, so only that path reports the
        // error as a failure, to both the dispatched StateTask and loadError.
        boolean markAsFailure = (retryDelayMs == -9223372036854775807L);
        requester.eventDispatcher.dispatch(
                new StateTask(this, error, markAsFailure));
        LoadEventData mediaLoadData =
                ManifestRequester.toLoadEvent(
                        loadEventInfo, elapsedRealtimeMs, loadDurationMs);
        JsonHelper eventDispatcher = requester.sourceInfo;
        eventDispatcher.getClass();
        eventDispatcher.loadError(mediaLoadData, 8, error, markAsFailure);
        // NO_RETRY is returned on every path, so LoadRunner never retries on its own.
        return LoadRunner.NO_RETRY;
    }

    @Override
    public String[] supportedFeatureList() {
        // Forwards to the wrapped provider factory, which must be the delegate for this and the
        // next two methods.
        return ((WebViewProviderFactoryBoundaryInterface) delegate)
                .getSupportedFeatures();
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView view) {
        // The raw object from the factory is cast through BoundaryUtil into the provider boundary
        // interface.
        return (WebViewProviderBoundaryInterface)
                BoundaryUtil.castTo(
                        WebViewProviderBoundaryInterface.class,
                        ((WebViewProviderFactoryBoundaryInterface) delegate)
                                .createWebView(view));
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface)
                BoundaryUtil.castTo(
                        StaticsBoundaryInterface.class,
                        ((WebViewProviderFactoryBoundaryInterface) delegate).getStatics());
    }

    @Override
    public InsetsSnapshot applyInsets(View view, InsetsSnapshot windowInsets) {
        SheetDialog sheet = (SheetDialog) delegate;
        EdgeCallback callback = sheet.edgeCallback;
        // Any previous edge callback is removed first, so repeated inset passes never leave stale
        // callbacks on the behavior.
        if (callback != null)
            sheet.behavior.removeBottomSheetCallback(
                    callback);
        sheet.edgeCallback =
                (callback =
                        new EdgeCallback(
                                sheet.container, windowInsets));
        // The new callback is built from the latest insets and attached to the dialog window
        // before it is registered.
        callback.attach(sheet.getWindow());
        BottomSheetBehavior behavior = sheet.behavior;
        callback = sheet.edgeCallback;
        ArrayList callbacks = behavior.callbacks;
        // The contains check keeps a callback from being registered twice. The insets are returned
        // unchanged, so views further down still receive them.
        if (!callbacks.contains(callback))
            callbacks.add(callback);
        return windowInsets;
    }

    @Override
    public void onCancel() {
        ((SpecialEffectsController.Operation) delegate).cancel();
    }

    @Override
    public Object get() {
        // A new product is built on each call; kind 25 expects a PairBlueprint, and any other kind
        // expects a seven-field Blueprint.
        switch (kind) {
            case 25:
                {
                    wiring.PairBlueprint pair = (wiring.PairBlueprint) delegate;
                    return new PairProduct((Handle) pair.first, (StoreHandle) pair.second);
                }
            default:
                {
                    Blueprint blueprint = (Blueprint) delegate;
                    return new Product(
                            blueprint.first,
                            blueprint.second,
                            blueprint.third,
                            blueprint.fourth,
                            blueprint.fifth,
                            blueprint.sixth,
                            blueprint.seventh);
                }
        }
    }

    public void flushFragments() {
        ((androidx.fragment.app.FragmentActivity) delegate).getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public Object apply(Object item) {
        Map.Entry entry = (Map.Entry) item;
        Maps.EntryTransformer parent = (Maps.EntryTransformer) delegate;
        // Both getClass() calls are null checks: a null transformer or entry throws
        // NullPointerException before the MappedEntry is built.
        parent.getClass();
        entry.getClass();
        return new MappedEntry(entry, parent);
    }

    @Override
    public boolean slideOutView(View view) {
        SwipeDismissBehavior swipeOutBehavior = (SwipeDismissBehavior) delegate;
        // Returns false, leaving the view untouched, when the behavior refuses to dismiss this
        // view.
        if (!swipeOutBehavior.canSwipeDismissView(view)) {
            return false;
        }
        // Layout direction 1 is right-to-left.
        boolean isRtl = view.getLayoutDirection() == 1;
        int directionFlag = swipeOutBehavior.swipeDirection;
        // move the view off screen on the side matching the swipe direction and layout direction
        int translationDistance =
                (directionFlag == 0 && isRtl) || (directionFlag == 1 && !isRtl)
                        ? -view.getWidth()
                        : view.getWidth();
        WeakHashMap viewTags = ViewTags.tags;
        // The view is moved off screen and made invisible at once, with no animation.
        view.offsetLeftAndRight(translationDistance);
        view.setAlpha(0.0f);
        return true;
    }

    @Override
    public Object transformEntry(Object first, Object second) {
        // The key is ignored; only the value goes through the delegate Function.
        return ((Function) delegate).apply(second);
    }

    @Override
    public Iterator tokenize(com.google.common.base.Splitter inputReader, CharSequence input) {
        // This adapter is passed as the strategy, and splitting starts at offset 0 of the input.
        return new SplitIterator(
                this,
                inputReader,
                input,
                0);
    }

    @Override
    public List listOrEmpty(long key) {
        // Keys of zero or more return the delegate list itself, not a copy; negative keys, such as
        // -1, return an immutable empty list.
        return key >= 0 ? (List) delegate : Collections.emptyList();
    }

    @Override
    public void onRequestCompleted(
            LoadTask loadable,
            long elapsedRealtimeMs,
            long loadDurationMs,
            boolean canceled) {
        ParsedLoad loadEventInfo = (ParsedLoad) loadable;
        ManifestRequester manifestRequester = (ManifestRequester) delegate;
        // Nothing is reported before the requester is prepared.
        if (!manifestRequester.prepared) {
            return;
        }
        LoadEventData mediaLoadData =
                ManifestRequester.toLoadEvent(
                        loadEventInfo, elapsedRealtimeMs, loadDurationMs);
        JsonHelper eventDispatcher = manifestRequester.sourceInfo;
        eventDispatcher.getClass();
        // The finished request is reported through loadCanceled with the same unset sentinels used
        // for start events.
        eventDispatcher.loadCanceled(mediaLoadData, 8, -1, null, 0, null, -9223372036854775807L, -9223372036854775807L);
    }

    public void addRow(LinearLayout parent, View child, int topMarginDp) {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each row fills the parent's
        // width.
        LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dpToPx(topMarginDp);
        parent.addView(child, layout);
    }

    public void appendQuery(StringBuilder output, Iterator values)
            throws IOException {
        KeyValueJoiner formatter = (KeyValueJoiner) delegate;
        // An empty iterator appends nothing. Otherwise pairs come out as key=value with the
        // separator only between them: {a=1, b=2} with "&" gives "a=1&b=2".
        if (values.hasNext()) {
            Map.Entry entry = (Map.Entry) values.next();
            output.append(KeyValueJoiner.toText(entry.getKey()));
            output.append((CharSequence) "=");
            output.append(KeyValueJoiner.toText(entry.getValue()));
            while (values.hasNext()) {
                output.append((CharSequence) formatter.separator);
                entry = (Map.Entry) values.next();
                output.append(KeyValueJoiner.toText(entry.getKey()));
                output.append((CharSequence) "=");
                output.append(KeyValueJoiner.toText(entry.getValue()));
            }
        }
    }

    public int dpToPx(float value) {
        // Math.round rounds half up: 3 dp at density 1.5 is 4.5, which gives 5 px, and 46 dp at
        // density 2.0 gives 92 px.
        return Math.round(
                value * ((Activity) delegate).getResources().getDisplayMetrics().density);
    }

    public LinearLayout createLayout() {
        LinearLayout layout = new LinearLayout((Activity) delegate);
        // Orientation 1 is vertical, so children stack top to bottom.
        layout.setOrientation(1);
        return layout;
    }

    public TextView createLabel(int textSizeSp, String text, boolean bold) {
        TextView label = new TextView((Activity) delegate);
        label.setText(text);
        // -1 is opaque white.
        label.setTextColor(-1);
        label.setTextSize(textSizeSp);
        label.setFontFeatureSettings("kern");
        // The bold flag only chooses between the two bundled fonts; the text size stays as given.
        label.setTypeface(
                ((Activity) delegate)
                        .getResources()
                        .getFont(
                                bold ? R.font.berry_bold : R.font.berry_text));
        label.setIncludeFontPadding(false);
        label.setLineSpacing(dpToPx(3.0f), 1.0f);
        return label;
    }

    public TextView createButton(String text, Runnable action) {
        TextView button = createLabel(17, text, true);
        // Gravity 17 centres the text both ways.
        button.setGravity(17);
        button.setMinHeight(dpToPx(46.0f));
        button.setPadding(
                dpToPx(20.0f),
                dpToPx(12.0f),
                dpToPx(20.0f),
                dpToPx(12.0f));
        // styleFocusable's background is replaced just below, but its foreground, focusability and
        // focus listener stay.
        styleFocusable(button);
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so focused wins over selected,
        // and the empty set is the fallback.
        background.addState(
                new int[] {android.R.attr.state_focused}, rounded(-789259, 0));
        background.addState(
                new int[] {android.R.attr.state_selected}, rounded(-13288638, 0));
        background.addState(new int[0], rounded(-14670549, 0));
        button.setBackground(background);
        // Focused text gets its own colour against the focused background; every other state uses
        // white.
        button.setTextColor(
                new ColorStateList(
                        new int[][] {
                            new int[] {android.R.attr.state_focused},
                            new int[0],
                        },
                        new int[] {-16578805, -1}));
        button.setOnClickListener(new ClickDispatcher(1, action));
        button.setContentDescription(text);
        return button;
    }

    /**
     * A strokeColor of 0 means no stroke, so a fully transparent stroke cannot be requested.
     * Corners are 6 dp and the stroke is 2 dp.
     */
    public GradientDrawable rounded(int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(6.0f));
        if (strokeColor != 0)
            drawable.setStroke(dpToPx(2.0f), strokeColor);
        return drawable;
    }

    public void styleFocusable(View view) {
        view.setFocusable(true);
        // Focusable for D-pad navigation but not in touch mode, so a tap does not move focus
        // before the click.
        view.setFocusableInTouchMode(false);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(
                new int[] {android.R.attr.state_focused}, rounded(-14076864, -1));
        drawable.addState(
                new int[] {android.R.attr.state_pressed}, rounded(-14076864, -1));
        drawable.addState(new int[0], rounded(-14670549, 0));
        view.setBackground(drawable);
        // Clipping to the outline keeps content inside the rounded background corners.
        view.setClipToOutline(true);
        // The focused state adds a white 2 dp ring on top of the content; all other states draw
        // only a transparent shape.
        StateListDrawable foreground = new StateListDrawable();
        foreground.addState(
                new int[] {android.R.attr.state_focused}, rounded(0, -1));
        foreground.addState(new int[0], rounded(0, 0));
        view.setForeground(foreground);
        view.setOnFocusChangeListener(new FocusScaleListener());
    }

    public static String mimeTypeOf(String uri) {
        // The platform's name-based table is tried first; the switch below runs only when it
        // returns null.
        String probed = URLConnection.guessContentTypeFromName(uri);
        if (probed != null) return probed;
        // 46 is the '.' character. The extension is whatever follows the last dot, so "a.b/file"
        // yields "b/file", which matches nothing and gives "text/plain".
        int separator = uri.lastIndexOf(46);
        String type =
                separator == -1
                        ? null
                        : switch (uri
                                .substring(separator + 1)
                                .toLowerCase()) {
                            case "css" -> "text/css";
                            case "htm", "html", "ehtml", "shtm", "shtml" ->
                                    "text/html";
                            case "xml" -> "text/xml";
                            case "gif" -> "image/gif";
                            case "jpeg",
                                            "jpg",
                                            "jfif",
                                            "pjpeg",
                                            "pjp" ->
                                    "image/jpeg";
                            case "webp" -> "image/webp";
                            case "png" -> "image/png";
                            case "ico" -> "image/x-icon";
                            case "bmp" -> "image/bmp";
                            case "tif", "tiff" -> "image/tiff";
                            case "mp3" -> "audio/mpeg";
                            case "m4a" -> "audio/x-m4a";
                            case "ogg", "oga", "opus" -> "audio/ogg";
                            case "wav" -> "audio/wav";
                            case "flac" -> "audio/flac";
                            case "mp4", "m4v" -> "video/mp4";
                            case "webm" -> "video/webm";
                            case "mpeg", "mpg" -> "video/mpeg";
                            case "ogv", "ogm" -> "video/ogg";
                            case "mjs", "js" -> "text/javascript";
                            case "json" -> "application/json";
                            case "wasm" -> "application/wasm";
                            case "pdf" -> "application/pdf";
                            case "xht", "xhtm", "xhtml" -> "application/xhtml+xml";
                            case "woff" -> "application/font-woff";
                            case "zip" -> "application/zip";
                            case "apng" -> "image/apng";
                            case "svg", "svgz" -> "image/svg+xml";
                            case "gz", "tgz" -> "application/gzip";
                            case "mht", "mhtml" -> "multipart/related";
                            default -> null;
                        };
        // Names with no dot or with an unknown extension fall back to text/plain; for example,
        // "main.WASM" is lowercased to "wasm" and, if the platform table has no entry, maps to
        // application/wasm.
        return type != null ? type : "text/plain";
    }
}
