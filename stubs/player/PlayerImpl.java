// Stand-in for Media3's ExoPlayerImpl (library not served) under the readable name the app uses. It opens the item through
// the DataSource.Factory chain the app built, reads the HLS/DASH manifest for duration and tracks, moves through
// IDLE -> BUFFERING -> READY -> ENDED with listener calls in Media3's order, and advances its position on the clock.
package player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import mediasource.MediaSourceBase;
import mediasource.MediaSourceBuilder;
import mediasource.ShuffleOrder;
import selection.TrackPreferences;
import selection.TrackPreferencesBuilder;
import source.PeriodId;

/**
 * Plays an item without decoding anything. A worker thread reads the manifest, an optional licence
 * and the first segments through the item's data source chain, and the looper then moves the state
 * and tells listeners. While playing, the position runs on SystemClock at the set speed, each
 * segment under the playhead is fetched once, and an end check turns READY into ENDED. A load
 * result is dropped when loadGeneration has moved on, which any later load, stop, release or item
 * change causes.
 */
public class PlayerImpl implements ExoPlayer {
    private static final int MAX_MANIFEST_BYTES = 8 * 1024 * 1024;

    public final Context context;
    public final Looper applicationLooper;
    public final Handler applicationHandler;
    public final long seekBackIncrementMs;
    public final long seekForwardIncrementMs;
    public final Object loadControl;
    public final MediaSourceBuilder mediaSourceFactory;
    public final Listeners listeners = new Listeners();
    public final ArrayList<SourceSnapshot> sourceHolders = new ArrayList<>();
    public final InternalPlayer internalPlayer;
    public ShuffleOrder shuffleOrder = new ShuffleOrder(new Random());
    public PlayerState playbackInfo = new PlayerState(STATE_IDLE, new PeriodId(new Object()), PlaylistTimeline.EMPTY, 0);
    public int pendingAcks;
    public boolean lazyPreparation;
    public boolean shuffleEnabled;
    public boolean playWhenReady;
    public boolean skipSilenceEnabled;

    private MediaSourceBase currentSource;
    private MediaItem mediaItem;
    private StreamManifest manifest;
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private PlaybackException playerError;
    private Tracks tracks = Tracks.EMPTY;
    private long durationMs = C.TIME_UNSET;
    private long basePositionMs;
    private long baseRealtimeMs;
    private boolean clockRunning;
    private boolean reportedPlaying;
    private boolean released;
    private int loadGeneration;
    private final Runnable endCheck = this::checkEnded;
    private final Runnable segmentTick = this::loadSegmentAtPosition;
    private int loadedSegment = -1;
    private boolean segmentLoading;

    public PlayerImpl(ExoPlayer.Builder builder) {
        builder.built = true;
        this.context = builder.context;
        this.applicationLooper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.applicationHandler = new Handler(applicationLooper);
        this.seekBackIncrementMs = builder.seekBackMs;
        this.seekForwardIncrementMs = builder.seekForwardMs;
        this.loadControl = builder.loadControlSupplier == null ? null : builder.loadControlSupplier.get();
        Object factory = builder.sourceFactorySupplier == null ? null : builder.sourceFactorySupplier.get();
        this.mediaSourceFactory = factory instanceof MediaSourceBuilder ? (MediaSourceBuilder) factory : null;
        this.internalPlayer = new InternalPlayer(this, applicationLooper);
    }

    // ----- members the app's inlined setMediaItems uses -----

    /** Media3's verifyApplicationThread: player calls must come from the looper the player was built on. */
    public void checkThread() {
        if (Looper.myLooper() != applicationLooper) {
            throw new IllegalStateException("Player is accessed on the wrong thread");
        }
    }

    /**
     * Always 0, whatever the playlist or state; Media3 returns the index of the current media item
     * in the timeline.
     */
    public int getCurrentIndex(PlayerState info) {
        return 0;
    }

    public Pair<Object, Long> resolvePosition(PlaylistTimeline timeline, int windowIndex, long positionMs) {
        if (timeline.isEmpty() || windowIndex < 0 || windowIndex >= timeline.windowCount) return null;
        return Pair.create(timeline.snapshots.get(windowIndex).uid, positionMs == C.TIME_UNSET ? 0L : positionMs);
    }

    public PlayerState maskTimeline(PlayerState info, PlaylistTimeline timeline, Pair<Object, Long> resolved) {
        return new PlayerState(info.state, new PeriodId(resolved == null ? new Object() : resolved.first), timeline,
                resolved == null ? 0 : resolved.second);
    }

    public static PlayerState withState(PlayerState info, int state) {
        return new PlayerState(state, info.periodId, info.timeline, info.positionMs);
    }

    public long requestedPosition(PlayerState info) {
        return info.positionMs;
    }

    /** Applies a masked playback state: the timeline's current window becomes the item, at the requested position. */
    public void updateState(PlayerState newInfo, int timelineChangeReason, boolean periodChanged, int discontinuityReason,
            long discontinuityPositionMs, int mediaItemTransitionReason, boolean repeatCurrentMediaItem) {
        // The timeline, discontinuity and transition reasons are ignored, and only
        // onPlaybackStateChanged and onIsPlayingChanged can follow; Media3 also sends
        // onTimelineChanged, onPositionDiscontinuity and onMediaItemTransition here.
        PlayerState old = playbackInfo;
        playbackInfo = newInfo;
        PlaylistTimeline timeline = newInfo.timeline;
        MediaSourceBase source = null;
        for (SourceSnapshot snapshot : timeline.snapshots) {
            if (snapshot.uid.equals(newInfo.periodId.uid)) source = snapshot.source;
        }
        if (source == null && !timeline.isEmpty()) source = timeline.snapshots.get(0).source;
        setSource(source, discontinuityPositionMs);
        if (old.state != newInfo.state) notifyStateChanged();
    }

    // ----- Player -----

    @Override
    public void addListener(Player.Listener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setMediaItem(MediaItem item) {
        checkThread();
        if (mediaSourceFactory == null) throw new IllegalStateException("No media source factory");
        SourceHolder holder = new SourceHolder(mediaSourceFactory.createSource(item), lazyPreparation);
        sourceHolders.clear();
        sourceHolders.add(new SourceSnapshot(holder.uid, holder.source));
        shuffleOrder = shuffleOrder.withLength(1);
        PlaylistTimeline timeline = new PlaylistTimeline(sourceHolders, shuffleOrder);
        PlayerState masked = maskTimeline(playbackInfo, timeline, resolvePosition(timeline, 0, C.TIME_UNSET));
        int state = playbackInfo.state == STATE_IDLE ? STATE_IDLE : STATE_BUFFERING;
        updateState(withState(masked, state), 0, true, 4, 0, 3, false);
        if (state == STATE_BUFFERING) internalPlayer.handler.obtainMessage(InternalPlayer.MSG_PREPARE, null).sendToTarget();
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    @Override
    public void prepare() {
        if (released || playbackInfo.state != STATE_IDLE) return;
        playerError = null;
        if (currentSource == null) {
            setState(STATE_ENDED);
            return;
        }
        setState(STATE_BUFFERING);
        internalPlayer.handler.obtainMessage(InternalPlayer.MSG_PREPARE, null).sendToTarget();
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        for (Player.Listener l : listeners) l.onPlayWhenReadyChanged(playWhenReady, 1);
        updateIsPlaying();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        return !released && playbackInfo.state == STATE_READY && playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackInfo.state;
    }

    @Override
    public PlaybackException getPlayerError() {
        return playerError;
    }

    @Override
    public void seekTo(long positionMs) {
        if (released) return;
        long target = Math.max(0, positionMs);
        if (durationMs != C.TIME_UNSET) target = Math.min(target, durationMs);
        basePositionMs = target;
        baseRealtimeMs = SystemClock.elapsedRealtime();
        // Only the one-argument onPositionDiscontinuity with reason 1 (seek) is sent; Media3 also
        // sends the form that carries the old and new positions.
        for (Player.Listener l : listeners) l.onPositionDiscontinuity(1);
        if (playbackInfo.state == STATE_ENDED && (durationMs == C.TIME_UNSET || target < durationMs)) {
            setState(STATE_BUFFERING);
            int generation = loadGeneration;
            applicationHandler.post(() -> {
                if (!released && generation == loadGeneration && playbackInfo.state == STATE_BUFFERING) setState(STATE_READY);
            });
        }
        scheduleEndCheck();
    }

    @Override
    public void seekBack() {
        seekTo(getCurrentPosition() - seekBackIncrementMs);
    }

    @Override
    public void seekForward() {
        seekTo(getCurrentPosition() + seekForwardIncrementMs);
    }

    @Override
    public long getSeekBackIncrement() {
        return seekBackIncrementMs;
    }

    @Override
    public long getSeekForwardIncrement() {
        return seekForwardIncrementMs;
    }

    /** The start position plus the clock time played, times the speed, capped at the duration. */
    @Override
    public long getCurrentPosition() {
        long position = basePositionMs;
        if (clockRunning) {
            position += (long) ((SystemClock.elapsedRealtime() - baseRealtimeMs) * playbackParameters.speed);
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override
    public long getBufferedPosition() {
        // In READY or ENDED the whole duration counts as buffered, unlike Media3, which reports
        // how far loading has actually got.
        return playbackInfo.state == STATE_READY || playbackInfo.state == STATE_ENDED
                ? (durationMs == C.TIME_UNSET ? getCurrentPosition() : durationMs) : getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public Tracks getCurrentTracks() {
        return tracks;
    }

    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        if (released) return;
        trackSelectionParameters = parameters;
        for (Player.Listener l : listeners) l.onTrackSelectionParametersChanged(parameters);
        if (manifest != null) {
            tracks = buildTracks();
            for (Player.Listener l : listeners) l.onTracksChanged(tracks);
        }
    }

    /** getTrackSelectionParameters under the readable name the app uses (a copy when another kind was set). */
    public TrackPreferences getTrackPreferences() {
        TrackSelectionParameters p = trackSelectionParameters;
        return p instanceof TrackPreferences ? (TrackPreferences) p : new TrackPreferencesBuilder(p).build();
    }

    /** setTrackSelectionParameters under the readable name the app uses. */
    public void setTrackPreferences(TrackSelectionParameters parameters) {
        setTrackSelectionParameters(parameters);
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters parameters) {
        if (released || parameters.equals(playbackParameters)) return;
        rebaseClock(clockRunning);
        playbackParameters = parameters;
        for (Player.Listener l : listeners) l.onPlaybackParametersChanged(parameters);
        scheduleEndCheck();
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        setPlaybackParameters(playbackParameters.withSpeed(speed));
    }

    @Override
    public void stop() {
        if (released) return;
        loadGeneration++;
        playerError = null;
        setState(STATE_IDLE);
    }

    /** Stops the clock and loading and drops the listeners. The last position stays readable. */
    @Override
    public void release() {
        if (released) return;
        rebaseClock(false);
        released = true;
        loadGeneration++;
        applicationHandler.removeCallbacksAndMessages(null);
        internalPlayer.release();
        listeners.clear();
        playbackInfo = withState(playbackInfo, STATE_IDLE);
    }

    public boolean isReleased() {
        return released;
    }

    // ----- internals -----

    private void setSource(MediaSourceBase source, long positionMs) {
        currentSource = source;
        mediaItem = source == null ? null : source.mediaItem;
        manifest = null;
        tracks = Tracks.EMPTY;
        durationMs = C.TIME_UNSET;
        loadedSegment = -1;
        segmentLoading = false;
        basePositionMs = Math.max(0, positionMs == C.TIME_UNSET ? 0 : positionMs);
        baseRealtimeMs = SystemClock.elapsedRealtime();
        loadGeneration++;
    }

    private void setState(int state) {
        if (playbackInfo.state == state) return;
        playbackInfo = withState(playbackInfo, state);
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        int state = playbackInfo.state;
        for (Player.Listener l : listeners) l.onPlaybackStateChanged(state);
        updateIsPlaying();
    }

    private void updateIsPlaying() {
        boolean playing = isPlaying();
        if (playing == reportedPlaying) return;
        rebaseClock(playing);
        reportedPlaying = playing;
        scheduleEndCheck();
        for (Player.Listener l : listeners) l.onIsPlayingChanged(playing);
    }

    private void rebaseClock(boolean running) {
        basePositionMs = getCurrentPosition();
        baseRealtimeMs = SystemClock.elapsedRealtime();
        clockRunning = running;
    }

    private void scheduleEndCheck() {
        applicationHandler.removeCallbacks(endCheck);
        applicationHandler.removeCallbacks(segmentTick);
        if (released || !clockRunning || durationMs == C.TIME_UNSET) return;
        if (manifest != null && manifest.segmentIndexAt(getCurrentPosition()) >= 0) {
            applicationHandler.post(segmentTick);
        }
        long remaining = (long) Math.ceil((durationMs - getCurrentPosition()) / playbackParameters.speed);
        applicationHandler.postDelayed(endCheck, Math.max(0, remaining));
    }

    private void checkEnded() {
        if (released || playbackInfo.state != STATE_READY || durationMs == C.TIME_UNSET) return;
        if (getCurrentPosition() >= durationMs) {
            basePositionMs = durationMs;
            baseRealtimeMs = SystemClock.elapsedRealtime();
            setState(STATE_ENDED);
        } else {
            scheduleEndCheck();
        }
    }

    /**
     * While playing, fetches the media segment under the playhead through the item's data source chain
     * once per segment (so HiDRM decryption and licence renewal run); a failed fetch is a player error.
     */
    private void loadSegmentAtPosition() {
        if (released || !clockRunning || manifest == null) return;
        long position = getCurrentPosition();
        int index = manifest.segmentIndexAt(position);
        if (index < 0) return;
        if (index != loadedSegment && !segmentLoading) {
            segmentLoading = true;
            final int generation = loadGeneration;
            final MediaSourceBase source = currentSource;
            final List<Uri> uris = manifest.segmentUris(index);
            Thread loader = new Thread(() -> {
                Exception error = null;
                try {
                    for (Uri uri : uris) readAll(source.dataSourceFactory, new DataSpec(uri), MAX_MANIFEST_BYTES);
                } catch (Exception e) {
                    error = e;
                }
                final Exception failure = error;
                applicationHandler.post(() -> {
                    if (released || generation != loadGeneration) return;
                    segmentLoading = false;
                    if (failure != null) {
                        loadGeneration++;
                        fail(toPlaybackException(failure));
                    } else {
                        loadedSegment = index;
                        scheduleEndCheck();
                    }
                });
            }, "PlayerImpl:Segment");
            loader.setDaemon(true);
            loader.start();
        }
        long next = manifest.segmentEndMs(index) - position;
        applicationHandler.postDelayed(segmentTick, Math.max(1, (long) Math.ceil(next / playbackParameters.speed)));
    }

    private void fail(PlaybackException error) {
        playerError = error;
        for (Player.Listener l : listeners) l.onPlayerError(error);
        setState(STATE_IDLE);
    }

    /** Loads the manifest (and first segments, and a DRM licence) on a worker thread; the result comes back on the looper. */
    void startLoad() {
        if (released || currentSource == null || playbackInfo.state != STATE_BUFFERING) return;
        final int generation = ++loadGeneration;
        final MediaSourceBase source = currentSource;
        final long startMs = basePositionMs;
        Thread loader = new Thread(() -> {
            StreamManifest result = null;
            PlaybackException error = null;
            try {
                result = load(source, startMs);
            } catch (Throwable t) {
                error = toPlaybackException(t);
            }
            final StreamManifest loaded = result;
            final PlaybackException failure = error;
            applicationHandler.post(() -> {
                if (released || generation != loadGeneration) return;
                if (failure != null) {
                    fail(failure);
                } else {
                    onLoaded(loaded);
                }
            });
        }, "PlayerImpl:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void onLoaded(StreamManifest loaded) {
        manifest = loaded;
        loadedSegment = loaded.segmentIndexAt(basePositionMs);
        durationMs = loaded.durationMs > 0 ? loaded.durationMs : C.TIME_UNSET;
        if (durationMs != C.TIME_UNSET) basePositionMs = Math.min(basePositionMs, durationMs);
        baseRealtimeMs = SystemClock.elapsedRealtime();
        tracks = buildTracks();
        for (Player.Listener l : listeners) l.onTracksChanged(tracks);
        setState(durationMs != C.TIME_UNSET && basePositionMs >= durationMs ? STATE_ENDED : STATE_READY);
    }

    private static StreamManifest load(MediaSourceBase source, long startMs) throws IOException {
        MediaItem.LocalConfiguration local = source.mediaItem.localConfiguration;
        if (local == null || source.dataSourceFactory == null) throw new IOException("Nothing to load");
        byte[] bytes = readAll(source.dataSourceFactory, new DataSpec(local.uri), MAX_MANIFEST_BYTES);
        StreamManifest m;
        try {
            m = StreamManifest.parse(new String(bytes, StandardCharsets.UTF_8), local.mimeType, local.uri);
        } catch (RuntimeException e) {
            throw new ManifestException(e);
        }
        if (m.durationMs <= 0 && m.firstVariant != null) {
            byte[] variant = readAll(source.dataSourceFactory, new DataSpec(m.firstVariant), MAX_MANIFEST_BYTES);
            try {
                StreamManifest media = StreamManifest.parse(new String(variant, StandardCharsets.UTF_8), null, m.firstVariant);
                m.durationMs = media.durationMs;
                m.hlsSegments.addAll(media.hlsSegments);
                m.hlsStartsMs.addAll(media.hlsStartsMs);
            } catch (RuntimeException e) {
                throw new ManifestException(e);
            }
        }
        // A DRM item gets its licence (through the DRM provider's HTTP factory) before any segment.
        MediaItem.DrmConfiguration drm = local.drmConfiguration;
        if (drm != null && drm.licenseUri != null && source.drmSessionProvider != null
                && source.drmSessionProvider.drmHttpDataSourceFactory != null) {
            try {
                // The body is a fixed placeholder rather than a key request from a DRM session,
                // and the response is read and then dropped, so no key is ever obtained.
                DataSpec licence = new DataSpec.Builder().setUri(drm.licenseUri).setHttpMethod(DataSpec.HTTP_METHOD_POST)
                        .setHttpBody("CHALLENGE".getBytes(StandardCharsets.US_ASCII))
                        .setHttpRequestHeaders(drm.licenseRequestHeaders).build();
                readAll(source.drmSessionProvider.drmHttpDataSourceFactory, licence, MAX_MANIFEST_BYTES);
            } catch (IOException e) {
                throw new DrmLoadException(e);
            }
        }
        for (Uri segment : m.initSegments) {
            readAll(source.dataSourceFactory, new DataSpec(segment), MAX_MANIFEST_BYTES);
        }
        int first = m.segmentIndexAt(startMs);
        if (first >= 0) {
            for (Uri segment : m.segmentUris(first)) {
                readAll(source.dataSourceFactory, new DataSpec(segment), MAX_MANIFEST_BYTES);
            }
        }
        return m;
    }

    private static byte[] readAll(DataSource.Factory factory, DataSpec spec, int cap) throws IOException {
        DataSource dataSource = factory.createDataSource();
        try {
            dataSource.open(spec);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                out.write(buffer, 0, n);
                if (out.size() > cap) throw new IOException("Response too large");
            }
            return out.toByteArray();
        } finally {
            dataSource.close();
        }
    }

    private static final class ManifestException extends IOException {
        ManifestException(Throwable cause) {
            super("Malformed manifest", cause);
        }
    }

    private static final class DrmLoadException extends IOException {
        DrmLoadException(Throwable cause) {
            super("Licence request failed", cause);
        }
    }

    private static PlaybackException toPlaybackException(Throwable t) {
        int code = PlaybackException.ERROR_CODE_UNSPECIFIED;
        if (t instanceof DrmLoadException) {
            return new PlaybackException("Licence request failed", t.getCause(), 6004);
        }
        if (t instanceof ManifestException) {
            code = PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED;
        } else if (t instanceof HttpDataSource.InvalidResponseCodeException) {
            code = PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        } else if (t instanceof HttpDataSource.HttpDataSourceException) {
            code = ((HttpDataSource.HttpDataSourceException) t).reason;
        } else if (t instanceof SocketTimeoutException) {
            code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        } else if (t instanceof UnknownHostException || t instanceof ConnectException) {
            code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        } else if (t instanceof IOException) {
            code = PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
        }
        return new PlaybackException("Source error", t, code);
    }

    // ----- tracks -----

    private Tracks buildTracks() {
        TrackSelectionParameters p = trackSelectionParameters;
        List<Tracks.Group> groups = new ArrayList<>();
        // Video: one adaptive group, highest first; the override or the highest within the size limit is selected.
        // A manifest without sizes gives one track of unknown size.
        List<Integer> heights = new ArrayList<>(manifest.videoHeights);
        if (heights.isEmpty()) heights.add(Format.NO_VALUE);
        Collections.sort(heights, Collections.reverseOrder());
        Format[] video = new Format[heights.size()];
        for (int i = 0; i < video.length; i++) {
            int h = heights.get(i);
            // Every video track gets the fixed type video/avc and every audio track
            // audio/mp4a-latm, and group marks all tracks FORMAT_HANDLED, where Media3 takes
            // formats from the stream and support from the renderers.
            video[i] = new Format.Builder().setId("video:" + i).setSampleMimeType("video/avc").setHeight(h).build();
        }
        TrackGroup videoGroup = new TrackGroup("video", video);
        boolean[] videoSelected = new boolean[video.length];
        if (!p.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO)) {
            TrackSelectionOverride o = p.overrides.get(videoGroup);
            if (o != null && !o.trackIndices.isEmpty()) {
                videoSelected[o.trackIndices.get(0)] = true;
            } else if (o == null) {
                int pick = video.length - 1;
                for (int i = video.length - 1; i >= 0; i--) if (heights.get(i) <= p.maxVideoHeight) pick = i;
                videoSelected[pick] = true;
            }
        }
        groups.add(group(videoGroup, videoSelected));
        // Audio: one group per rendition; a manifest that lists none gives one track of unknown language.
        List<String[]> audio = new ArrayList<>(manifest.audio);
        if (audio.isEmpty()) audio.add(new String[] {null, null, null});
        List<TrackGroup> audioGroups = new ArrayList<>();
        for (int i = 0; i < audio.size(); i++) {
            audioGroups.add(new TrackGroup("audio:" + i, new Format.Builder().setId("audio:" + i).setSampleMimeType("audio/mp4a-latm")
                    .setLanguage(audio.get(i)[0]).setLabel(audio.get(i)[1])
                    .setChannelCount(audio.get(i)[2] == null ? Format.NO_VALUE : Integer.parseInt(audio.get(i)[2].split("/")[0])).build()));
        }
        int audioPick = p.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO) ? -1 : pick(audioGroups, C.TRACK_TYPE_AUDIO, p.preferredAudioLanguages, 0);
        for (int i = 0; i < audioGroups.size(); i++) groups.add(group(audioGroups.get(i), new boolean[] {i == audioPick}));
        // Text: one group per subtitle configuration of the item.
        List<TrackGroup> textGroups = new ArrayList<>();
        int forced = -1;
        if (mediaItem != null && mediaItem.localConfiguration != null) {
            List<MediaItem.SubtitleConfiguration> subs = mediaItem.localConfiguration.subtitleConfigurations;
            for (int i = 0; i < subs.size(); i++) {
                MediaItem.SubtitleConfiguration s = subs.get(i);
                textGroups.add(new TrackGroup("text:" + i, new Format.Builder().setId(s.id).setLabel(s.label).setLanguage(s.language)
                        .setSampleMimeType(s.mimeType == null ? "text/vtt" : s.mimeType).setSelectionFlags(s.selectionFlags)
                        .setRoleFlags(s.roleFlags).build()));
                if (forced < 0 && (s.selectionFlags & C.SELECTION_FLAG_FORCED) != 0) forced = i;
            }
        }
        int textPick = p.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) ? -1 : pick(textGroups, C.TRACK_TYPE_TEXT, p.preferredTextLanguages, forced);
        for (int i = 0; i < textGroups.size(); i++) groups.add(group(textGroups.get(i), new boolean[] {i == textPick}));
        return new Tracks(groups);
    }

    /** The overridden group of the type if any (an empty override selects none), else the first preferred-language match. */
    private int pick(List<TrackGroup> candidates, int type, List<String> preferred, int fallback) {
        for (TrackSelectionOverride o : trackSelectionParameters.overrides.values()) {
            if (o.getType() == type) {
                int index = candidates.indexOf(o.mediaTrackGroup);
                if (index >= 0) return o.trackIndices.isEmpty() ? -1 : index;
            }
        }
        for (String language : preferred) {
            for (int exact = 1; exact >= 0; exact--) {
                for (int i = 0; i < candidates.size(); i++) {
                    if (sameLanguage(language, candidates.get(i).getFormat(0).language, exact == 1)) return i;
                }
            }
        }
        return fallback;
    }

    /** Same language tag (exact), or the same base language ("pt-BR" and "por"). */
    private static boolean sameLanguage(String a, String b, boolean exact) {
        if (a == null || b == null) return false;
        String x = normalizeLanguage(a);
        String y = normalizeLanguage(b);
        return exact ? x.equals(y) : x.split("-")[0].equals(y.split("-")[0]);
    }

    private static String normalizeLanguage(String language) {
        String l = language.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        String base = l.split("-")[0];
        String rest = l.substring(base.length());
        switch (base) {
            case "por": base = "pt"; break;
            case "eng": base = "en"; break;
            case "jpn": base = "ja"; break;
            case "spa": base = "es"; break;
            default: break;
        }
        return base + rest;
    }

    private static Tracks.Group group(TrackGroup trackGroup, boolean[] selected) {
        int[] support = new int[trackGroup.length];
        Arrays.fill(support, C.FORMAT_HANDLED);
        return new Tracks.Group(trackGroup, trackGroup.length > 1, support, selected);
    }

    // Used by the bundled library pieces (app.task.DispatchTask kinds 6, 11, 16; MultiCallback kind 14).
    public final common.ThreadStateHolder sessionIdHolder = new common.ThreadStateHolder();
    public media.MediaDetails mediaDetails;
    public android.view.Surface surface;

    /** Sets playWhenReady for a change reason (3 = audio becoming noisy). */
    public void updatePlayback(int reason, boolean playWhenReady) {
        // The reason is ignored: listeners always get onPlayWhenReadyChanged with reason 1 (user
        // request), while Media3 passes the given reason, such as 3 for audio becoming noisy.
        setPlayWhenReady(playWhenReady);
    }

    public void setSurface(android.view.Surface surface) {
        // The surface is only stored; Media3 hands it to the video renderer and reports size
        // changes.
        this.surface = surface;
    }

    /** Media3's ListenerSet as the player holds it: sendMessage hands an event (with its event flag) to every listener. */
    public static final class Listeners extends CopyOnWriteArrayList<Player.Listener> {
        public void sendMessage(int eventFlag, java.util.function.Consumer<Object> event) {
            // The event flag is ignored and the event runs at once on every listener; Media3's
            // ListenerSet queues events and reports their flags together through onEvents.
            forEach(event);
        }
    }
}
