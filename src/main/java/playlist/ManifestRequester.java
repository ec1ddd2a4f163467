/*
 * Builds and starts playlist requests. requestPlaylist appends the pathway and throughput from the
 * current PlaylistInfo as query parameters and hands a ParsedLoad to playlistLoader, passing
 * retryPolicy along. The prepared, playlistUri, playlistInfo and playlistLoader fields must be set
 * before the first request. toLoadEvent turns a ParsedLoad into LoadEventData.
 */
package playlist;

import app.task.MultiCallback;

import support.JsonHelper;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.tv.web.ShellAdapter;

import loader.LoadRunner;
import loader.ParsedLoad;

import com.google.common.collect.ImmutableMap;

import util.HandlerWrapper;
import common.MediaUtil;

import upstream.DataSpec;
import upstream.FormatInfo;

import state.PlaylistHolder;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import hls.PlaylistInfo;

import policy.ErrorPolicy;

import source.LoadEventData;
import source.LoadEventBuilder;

import com.google.common.base.Preconditions;

public final class ManifestRequester {
    public final MultiCallback context;
    public final ShellAdapter retryPolicy;
    public final HandlerWrapper eventDispatcher;
    public HandlerWrapper eventListener;
    public LoadRunner playlistLoader;
    public boolean prepared;
    public Uri playlistUri;
    public PlaylistHolder playlistInfo;
    public ChunkKey chunkKey;
    public JsonHelper sourceInfo;

    public ManifestRequester(MultiCallback context) {
        this.context = context;
        // This adapter is created with this requester and is the object passed to startLoading on
        // every request.
        this.retryPolicy = new ShellAdapter(16, this);
        Looper currentLooper = MediaUtil.getCurrentOrMainLooper();
        this.eventDispatcher = new HandlerWrapper(new Handler(currentLooper, null));
    }

    /**
     * Copies the request's id and type, the given timestamp, and the format's media type, track
     * type and flags; the duration argument becomes durationUs.
     */
    public static LoadEventData toLoadEvent(ParsedLoad loadRequest, long timestamp, long duration) {
        LoadEventBuilder loadEventBuilder = new LoadEventBuilder(loadRequest.id, loadRequest.type, timestamp);
        FormatInfo formatInfo = loadRequest.format;
        loadEventBuilder.mediaType = formatInfo.mediaType;
        loadEventBuilder.trackType = formatInfo.trackType;
        loadEventBuilder.durationUs = duration;
        loadEventBuilder.flags = formatInfo.flags;
        return new LoadEventData(loadEventBuilder);
    }

    public final void requestPlaylist() {
        // Throws IllegalStateException unless prepared, and NullPointerException when playlistUri,
        // the PlaylistInfo value or playlistLoader is missing.
        Preconditions.checkState(this.prepared);
        Objects.requireNonNull(this.playlistUri);
        Uri.Builder buildUpon = this.playlistUri.buildUpon();
        ((PlaylistInfo) this.playlistInfo.value).getClass();
        PlaylistInfo playlistInfo = (PlaylistInfo) this.playlistInfo.value;
        // The PlaylistInfo must also be ready, or this throws IllegalStateException.
        Preconditions.checkState(playlistInfo.ready);
        String pathwayId = playlistInfo.pathwayId;
        String throughput = String.valueOf(playlistInfo.throughputEstimator.estimate());
        // Guava's ImmutableMap.of rejects nulls, so a missing pathwayId throws
        // NullPointerException here.
        ImmutableMap queryParameters = ImmutableMap.of("_HLS_pathway", pathwayId, "_HLS_throughput", throughput);
        // Query parameters are appended in sorted key order.
        for (Map.Entry entry : new TreeMap<String, String>(queryParameters).entrySet()) {
            // With pathway "a" and an estimate whose string is 1500, the query gains
            // _HLS_pathway=a and then _HLS_throughput=1500, after any parameters the URI already
            // had.
            buildUpon.appendQueryParameter((String) entry.getKey(), (String) entry.getValue());
        }
        DataSpec dataSpec = new DataSpec(buildUpon.build(), 0, 1, null, Collections.emptyMap(), 0, -1, null, 0, null);
        // Every call takes a fresh data source from the context.
        ParsedLoad loadRequest = new ParsedLoad(this.context.createDataSource(), dataSpec, 8, new ErrorPolicy(11));
        LoadRunner loader = this.playlistLoader;
        Objects.requireNonNull(loader);
        loader.startLoading(loadRequest, this.retryPolicy, 0);
    }
}
