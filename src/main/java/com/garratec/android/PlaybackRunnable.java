/*
 * Runs one of three jobs chosen by mode, and is meant to be posted as a Runnable. Modes 0 and 1
 * send the payload to the session store as a "progress" request, and mode 0 then posts a menu
 * runnable onto the activity's main handler. Any other mode treats the payload as episode metadata
 * and, while the activity is alive, either hands off to an external player or builds a full player
 * from HTTP data sources, optional DRM, side-loaded subtitles, ASS rendering, buffer settings and
 * track preferences. The new player, view, controls, spinner and subtitle holder are stored on the
 * activity, and later steps in the same run read them back from there. Once the single stream item
 * is installed, the run fetches fonts, applies the resume position, starts playback and schedules
 * the watchdog timers.
 */
package com.garratec.android;

import alloc.BufferAllocator;

import analytics.PlayerKey;

import android.content.Context;
import android.content.Intent;
import android.media.MediaDrm;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import app.task.SubtitleSourceFactory;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import com.garratec.tv.R;

import common.ClipSettings;
import common.ClipSettingsBuilder;
import common.DrmSettings;
import common.DrmSettingsBuilder;
import common.InvalidSeekPositionException;
import common.LiveSettings;
import common.LiveSettingsBuilder;
import common.MediaConstants;
import common.MediaInfo;
import common.MimeTypeUtil;
import common.PlayableItem;
import common.PlaybackProperties;
import common.RequestInfo;
import common.SubtitleSettings;
import common.SubtitleSettingsBuilder;

import datasource.DataSourceFactory;

import dialog.DialogBuilder;
import dialog.DialogParams;

import extract.ExtractorSetup;
import extract.ExtractorSource;

import okhttp3.OkHttpClient;

import io.github.peerless2012.ass.media.AssHandler;
import io.github.peerless2012.ass.media.factory.AssRenderersFactory;
import io.github.peerless2012.ass.media.kt.AssPlayerKt;
import io.github.peerless2012.ass.media.parser.AssSubtitleParserFactory;
import io.github.peerless2012.ass.media.widget.AssSubtitleView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import media.TimeUtil;

import mediasource.MediaSourceBase;
import mediasource.MediaSourceBuilder;
import mediasource.PlayableSource;
import mediasource.ShuffleOrder;

import network.HttpDataSourceFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import player.AssPlayerBuilder;
import player.BufferPolicy;
import player.FixedSupplier;
import player.InternalPlayer;
import player.PlayerImpl;
import player.PlayerState;
import player.PlaylistTimeline;
import player.RendererSetup;
import player.SourceHolder;
import player.SourceListUpdate;
import player.SourceSnapshot;

import selection.TrackPreferences;
import selection.TrackPreferencesBuilder;

import upstream.SourceFactory;

import util.Checks;

/**
 * Holds no state beyond the three constructor arguments, so the same instance does the same work
 * each time run is called.
 */
public final class PlaybackRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 is a progress report followed by a menu post, 1 is a progress
     * report only, and any other value is metadata handling and player setup.
     */
    public final int mode;
    public final PlaybackActivity activity;
    /**
     * Used as the request body for modes 0 and 1, and as the episode metadata object for every
     * other mode.
     */
    public final JSONObject payload;

    /**
     * Only stores the references and does no work, so the activity and payload are read when run
     * executes, not when the runnable is created.
     */
    public PlaybackRunnable(PlaybackActivity activity, JSONObject payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    /**
     * Runs on whatever thread executes the runnable. The player setup branch calls checkThread on
     * the player, so it has to run on the thread the player expects.
     */
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                {
                    PlaybackActivity activity = this.activity;
                    JSONObject payload = this.payload;
                    try {
                        // The progress request is sent only while the session is valid. Any
                        // exception from the check or the request is swallowed, so a failed report
                        // never stops the caller.
                        if (activity.isSessionValid()) {
                            activity.sessionStore.requestWithProfile("progress", payload);
                        }
                    } catch (Exception unused) {
                    }
                    // Posted even when the request threw or the session was invalid, because the
                    // try block above catches every exception.
                    activity.mainHandler.post(new PlaybackMenuRunnable(activity, 5));
                    return;
                }
            case 1:
                {
                    PlaybackActivity activity = this.activity;
                    JSONObject payload = this.payload;
                    try {
                        if (activity.isSessionValid()) {
                            activity.sessionStore.requestWithProfile("progress", payload);
                        }
                    } catch (Exception unused) {
                    }
                    // Same progress request as mode 0, but nothing is posted afterwards.
                    return;
                }
            default:
                {
                    PlaybackActivity activity = this.activity;
                    JSONObject payload = this.payload;
                    // Metadata that arrives after the activity has started finishing or was
                    // destroyed is dropped without touching any field.
                    if (!activity.isDestroyed() && !activity.isFinishing()) {
                        // Stored before any validation, so later steps and other code see this
                        // payload even when the run ends in an error.
                        activity.lastMetadata = payload;
                        JSONObject playerJson = payload.optJSONObject("player");
                        // A payload without a "player" object cannot be played in either way, so
                        // it goes straight to the error display.
                        if (playerJson == null) {
                            activity.showError(null);
                        } else if (playerJson.optBoolean("externalEmbed")) {
                            String embedUrl = PlayerUtils.getJsonString("externalEmbedUrl", playerJson);
                            boolean tvDevice = activity.isTvDevice();
                            // Only the episode id goes into the extras, so the external activity
                            // is not given the embed URL.
                            Intent intent = new Intent().setClassName(activity, "com.garratec.android.ExternalPlaybackActivity")
                                    .putExtra("episodeId", activity.episodeId);
                            // On a TV device the external activity is launched only when the
                            // package manager can resolve it. This activity then finishes, so back
                            // navigation skips the internal player.
                            if (tvDevice && activity.getPackageManager().resolveActivity(intent, 0) != null) {
                                activity.startActivity(intent);
                                activity.finish();
                            } else if (PlayerUtils.isHttpsUrl(embedUrl)) {
                                DialogBuilder dialogBuilder = new DialogBuilder(activity).setTitle("Reproducao externa");
                                DialogParams params = dialogBuilder.params;
                                params.message = "Este episodio usa um player externo. Deseja abrir no navegador?";
                                // The positive button hands the embed URL to the link listener.
                                // The negative button uses the exit listener, which takes only the
                                // activity.
                                LinkDialogListener openListener = new LinkDialogListener(activity, embedUrl, 0);
                                params.positiveText = "Abrir";
                                params.positiveListener = openListener;
                                ExitDialogListener exitListener = new ExitDialogListener(activity, 0);
                                params.negativeText = "Voltar";
                                params.negativeListener = exitListener;
                                dialogBuilder.create().show();
                            } else {
                                activity.showError(null);
                            }
                        } else {
                            // A regular stream must also pass the https check, otherwise the run
                            // falls through to the error display at the end of this branch.
                            String streamUrl = PlayerUtils.getJsonString("streamUrl", playerJson);
                            if (PlayerUtils.isHttpsUrl(streamUrl)) {
                                // The earlier player is released and cleared before the new one is
                                // built. During the build, activity.player is null until the new
                                // PlayerImpl is assigned.
                                PlayerImpl previousPlayer = activity.player;
                                if (previousPlayer != null) {
                                    previousPlayer.release();
                                    activity.player = null;
                                }
                                // Redirects are turned off for both plain and TLS hops, so a
                                // stream request that answers with a redirect is not followed to
                                // another location. Connect and read timeouts are 15 s and 25 s.
                                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                                clientBuilder.followRedirects(false);
                                clientBuilder.followSslRedirects(false);
                                clientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
                                clientBuilder.readTimeout(25L, TimeUnit.SECONDS);
                                OkHttpClient client = clientBuilder.build();
                                HttpDataSourceFactory httpFactory = new HttpDataSourceFactory(client);
                                // The same fixed User-Agent is set on the license client and in
                                // the license headers further down.
                                httpFactory.userAgent = "BerryAndroid/1.0.3";
                                String contextToken = PlayerUtils.getJsonString("streamContextToken", playerJson);
                                // Builds a two-layer factory: the base wraps the HTTP factory with
                                // the activity, and the outer layer adds the stream URL and
                                // context token through the spec factory. Subtitle, font and
                                // stream loads all go through this outer factory.
                                DataSourceFactory baseFactory = new DataSourceFactory(activity, httpFactory);
                                StreamDataSpecFactory specFactory = new StreamDataSpecFactory(streamUrl, contextToken, 0);
                                DataSourceFactory dataSourceFactory = new DataSourceFactory(baseFactory, specFactory, 20);
                                ClipSettingsBuilder clipBuilder = new ClipSettingsBuilder();
                                DrmSettingsBuilder drmBuilder = new DrmSettingsBuilder();
                                // These defaults give the playable item no stream keys, no request
                                // info, and empty clip and live settings, because only the DRM
                                // builder can change below.
                                List streamKeys = Collections.EMPTY_LIST;
                                LiveSettingsBuilder liveBuilder = new LiveSettingsBuilder();
                                RequestInfo requestInfo = RequestInfo.EMPTY;
                                Uri uri = Uri.parse(streamUrl);
                                String mediaId = activity.episodeId;
                                // Throws if the activity has no episode id, and this happens
                                // before any DRM or subtitle work starts.
                                Objects.requireNonNull(mediaId);
                                String mimeType = PlayerUtils.getJsonString("mimeType", playerJson);
                                // An empty mimeType from the payload becomes null, so the source
                                // builder is given no container type instead of an empty string.
                                String containerMimeType = !mimeType.isEmpty() ? mimeType : null;
                                JSONObject drmJson = playerJson.optJSONObject("drm");
                                // Chooses between two DRM paths by the key system string. A drm
                                // object with any other keySystem, or no drm object at all, takes
                                // the else branch below.
                                int hiDrm = drmJson != null
                                        && "org.berry.hidrm.software.v1".equals(drmJson.optString("keySystem")) ? 1 : 0;
                                SourceFactory sourceFactory;
                                if (hiDrm != 0) {
                                    HiDrmSession hiDrmSession = activity.hiDrmSession;
                                    // hiDrm playback needs an existing session from
                                    // activity.hiDrmSession and a DASH manifest. Any other mime
                                    // type stops here with an error, before any window flag is
                                    // set.
                                    if (hiDrmSession == null || !"application/dash+xml".equals(mimeType)) {
                                        activity.showError(null);
                                        return;
                                    }
                                    // FLAG_SECURE: protected content must not be captured
                                    activity.getWindow().addFlags(8192);
                                    // On this path the DataSourceFactory is wrapped together with
                                    // the activity's existing hiDrm session and stream URL, and
                                    // the wrapper becomes the source factory.
                                    sourceFactory = new SubtitleSourceFactory(dataSourceFactory, hiDrmSession, streamUrl);
                                } else {
                                    if (drmJson != null) {
                                        // The license URL is run through sanitizeLicenseUrl first,
                                        // and an empty result stops setup with an error before any
                                        // DRM object is built.
                                        String licenseUrl = PlayerUtils.sanitizeLicenseUrl(PlayerUtils.getJsonString("licenseUrl", drmJson));
                                        if (licenseUrl.isEmpty()) {
                                            activity.showError(null);
                                            return;
                                        }
                                        String sessionToken = PlayerUtils.getJsonString("sessionToken", drmJson);
                                        // Both checks must pass. The key system must be exactly
                                        // the Widevine id, and the session token must be 32 to 256
                                        // characters of letters, digits, '_' or '-'. A
                                        // 31-character token, or one that contains '.', shows an
                                        // error.
                                        if (!"com.widevine.alpha".equals(PlayerUtils.getJsonString("keySystem", drmJson))
                                                || !sessionToken.matches("[A-Za-z0-9_-]{32,256}")) {
                                            activity.showError(null);
                                            return;
                                        }
                                        UUID widevineUuid = MediaConstants.WIDEVINE_UUID;
                                        // Stops with an error when the device's MediaDrm cannot
                                        // handle the Widevine scheme, so FLAG_SECURE is set only
                                        // once playback can actually go ahead.
                                        if (!MediaDrm.isCryptoSchemeSupported(widevineUuid)) {
                                            activity.showError(null);
                                            return;
                                        }
                                        // FLAG_SECURE: protected content must not be captured
                                        activity.getWindow().addFlags(8192);
                                        // A separate builder collects the scheme, license URI and
                                        // headers. It is then frozen into DrmSettings and reopened
                                        // into drmBuilder, which the playable item reads later.
                                        DrmSettingsBuilder widevineBuilder = new DrmSettingsBuilder();
                                        widevineBuilder.scheme = widevineUuid;
                                        widevineBuilder.licenseUri = Uri.parse(licenseUrl);
                                        String headerToken = PlayerUtils.getJsonString("sessionToken", drmJson);
                                        // The token is read again from the same key that was
                                        // validated above, so the header carries the checked
                                        // value.
                                        Map.Entry[] entries = {new AbstractMap.SimpleEntry<>("x-berry-drm-session", headerToken),
                                                new AbstractMap.SimpleEntry<>("User-Agent", "BerryAndroid/1.0.3")};
                                        HashMap<Object, Object> headers = new HashMap<>(2);
                                        for (int index = 0; index < 2; index++) {
                                            Map.Entry entry = entries[index];
                                            Object key = entry.getKey();
                                            Objects.requireNonNull(key);
                                            Object value = entry.getValue();
                                            Objects.requireNonNull(value);
                                            // Throws if a key repeats. The two keys here are
                                            // different, so each run adds two headers.
                                            if (headers.put(key, value) != null) {
                                                String message = "duplicate key: " + key;
                                                throw new IllegalArgumentException(message);
                                            }
                                        }
                                        // The headers are copied into an immutable map, so later
                                        // changes to the HashMap cannot reach the DRM settings.
                                        widevineBuilder.licenseHeaders = ImmutableMap.copyOf(Collections.unmodifiableMap(headers));
                                        drmBuilder = new DrmSettings(widevineBuilder).buildUpon();
                                    }
                                    // Without hiDrm, the plain data source factory serves the
                                    // media, with or without Widevine.
                                    sourceFactory = dataSourceFactory;
                                }
                                ArrayList subtitles = new ArrayList<>();
                                // A missing "codex_subtitle_tracks" array is swapped for an empty
                                // one. The font loop further down reuses this same variable.
                                JSONArray tracks = playerJson.optJSONArray("codex_subtitle_tracks");
                                if (tracks == null) {
                                    tracks = new JSONArray();
                                }
                                // Collects dedupe keys, so two entries that describe the same
                                // subtitle are added only once.
                                HashSet<String> seenTracks = new HashSet<>();
                                for (int index = 0; index < tracks.length(); index++) {
                                    JSONObject track = tracks.optJSONObject(index);
                                    if (track != null) {
                                        String trackUrl = PlayerUtils.getJsonString("url", track);
                                        String language = PlayerUtils.getJsonString("language", track);
                                        String sha256 = PlayerUtils.getJsonString("sha256", track);
                                        JSONObject disposition = track.optJSONObject("disposition");
                                        // A flag counts only when the disposition value is exactly
                                        // 1. A missing disposition, or a value of 0 or 2, leaves
                                        // it false.
                                        boolean forced = disposition != null && disposition.optInt("forced", 0) == 1;
                                        boolean hearingImpaired = disposition != null && disposition.optInt("hearing_impaired", 0) == 1;
                                        // Builds the dedupe key from the sha256 if present,
                                        // otherwise from the URL path, then adds language and both
                                        // flags. For example, sha256 "ab12", language "en",
                                        // forced, not CC gives "ab12:en:true:false".
                                        String trackKey = new StringBuilder()
                                                .append(sha256.isEmpty() ? Uri.parse(trackUrl).getPath() : sha256).append(":")
                                                .append(language).append(":").append(forced).append(":").append(hearingImpaired)
                                                .toString();
                                        // Non-https URLs are skipped. seenTracks.add returns false
                                        // for a key already seen, so a duplicate is skipped even
                                        // when its URL differs.
                                        if (PlayerUtils.isHttpsUrl(trackUrl) && seenTracks.add(trackKey)) {
                                            String trackMimeType;
                                            // The format maps "ass" and "ssa" to the SSA type and
                                            // "srt" to SubRip. Any other value, including a
                                            // missing format, is treated as WebVTT.
                                            switch (PlayerUtils.getJsonString("format", track)) {
                                                case "ass":
                                                case "ssa":
                                                    trackMimeType = "text/x-ssa";
                                                    break;
                                                case "srt":
                                                    trackMimeType = "application/x-subrip";
                                                    break;
                                                default:
                                                    trackMimeType = "text/vtt";
                                                    break;
                                            }
                                            StringBuilder labelBuilder = new StringBuilder();
                                            String languageName;
                                            // A blank tag or "und" is labelled as unknown.
                                            // Matching is case-insensitive, so "PT-BR" and "pt-br"
                                            // get the same label.
                                            if (!language.trim().isEmpty() && !language.equals("und")) {
                                                switch (language.toLowerCase(Locale.ROOT)) {
                                                    case "es-419":
                                                        languageName = "Espanhol (America Latina)";
                                                        break;
                                                    case "en":
                                                    case "eng":
                                                    case "en-us":
                                                        languageName = "Ingles";
                                                        break;
                                                    case "ja":
                                                    case "jpn":
                                                    case "ja-jp":
                                                        languageName = "Japones";
                                                        break;
                                                    case "pt":
                                                    case "por":
                                                    case "pt-br":
                                                        languageName = "Portugues (Brasil)";
                                                        break;
                                                    default:
                                                        // Tags without a fixed label use the Locale display
                                                        // name, rendered in Brazilian Portuguese.
                                                        languageName = Locale.forLanguageTag(language)
                                                                .getDisplayName(Locale.forLanguageTag("pt-BR"));
                                                        break;
                                                }
                                            } else {
                                                languageName = "Idioma nao informado";
                                            }
                                            // Forced wins over CC. A forced, hearing-impaired "en"
                                            // track is labelled "Ingles / Forcada", and a plain
                                            // "en" track is just "Ingles".
                                            String label = labelBuilder.append(languageName)
                                                    .append(forced ? " / Forcada" : hearingImpaired ? " / CC" : "").toString();
                                            Uri trackUri = Uri.parse(trackUrl);
                                            SubtitleSettingsBuilder subtitleBuilder = new SubtitleSettingsBuilder();
                                            subtitleBuilder.uri = trackUri;
                                            // The id is the position in the JSON array plus 128,
                                            // so entry 0 gets "128" and entry 3 gets "131", even
                                            // when earlier entries were skipped.
                                            subtitleBuilder.id = String.valueOf(index + 128);
                                            subtitleBuilder.mimeType = MimeTypeUtil.normalize(trackMimeType);
                                            subtitleBuilder.language = language;
                                            subtitleBuilder.label = label;
                                            // The role flag is 64 for hearing-impaired tracks and
                                            // the selection flag is 2 for forced tracks. Otherwise
                                            // both are 0.
                                            subtitleBuilder.roleFlags = hearingImpaired ? 64 : 0;
                                            subtitleBuilder.selectionFlags = forced ? 2 : 0;
                                            subtitles.add(new SubtitleSettings(subtitleBuilder));
                                        }
                                    }
                                }
                                // The list is frozen here so the playable item built later holds a
                                // fixed snapshot of the accepted tracks.
                                ImmutableList subtitleList = ImmutableList.copyOf(subtitles);
                                DefaultDrmSessionManagerProvider drmProvider = new DefaultDrmSessionManagerProvider();
                                // Only Widevine playback gets a dedicated license client. For
                                // hiDrm, and for streams with no drm object, the DRM provider
                                // keeps the stream's HTTP factory.
                                if (drmJson != null && hiDrm == 0) {
                                    ApiClient playbackSession = activity.sessionStore;
                                    String licenseUrl = PlayerUtils.sanitizeLicenseUrl(PlayerUtils.getJsonString("licenseUrl", drmJson));
                                    // The session id comes from the stored session and goes into
                                    // the auth interceptor, together with the license URL and the
                                    // session store.
                                    String sessionId = PlayerUtils.getJsonString("sessionId",
                                            PlaybackActivity.readSession(playbackSession));
                                    // Like the stream client, this one does not follow redirects.
                                    // It adds a 35 s cap on the whole call on top of the 12 s
                                    // connect and 20 s read timeouts.
                                    OkHttpClient.Builder licenseClientBuilder = new OkHttpClient.Builder();
                                    licenseClientBuilder.followRedirects(false);
                                    licenseClientBuilder.followSslRedirects(false);
                                    TimeUnit unit = TimeUnit.SECONDS;
                                    licenseClientBuilder.connectTimeout(12L, unit);
                                    licenseClientBuilder.readTimeout(20L, unit);
                                    licenseClientBuilder.callTimeout(35L, unit);
                                    AuthInterceptor licenseCallback = new AuthInterceptor(licenseUrl, sessionId, playbackSession);
                                    licenseClientBuilder.addInterceptor(licenseCallback);
                                    OkHttpClient licenseClient = licenseClientBuilder.build();
                                    // Reassigning httpFactory does not change the stream path,
                                    // because the base DataSourceFactory was already built with
                                    // the first instance. Only the DRM provider below sees the
                                    // license client.
                                    httpFactory = new HttpDataSourceFactory(licenseClient);
                                    httpFactory.userAgent = "BerryAndroid/1.0.3";
                                }
                                // Gives DRM license requests either the license client, for
                                // Widevine, or the stream client, for all other cases.
                                drmProvider.setDrmHttpDataSourceFactory(httpFactory);
                                RendererSetup rendererSetup = new RendererSetup(activity);
                                // Lets the renderer setup fall back to another decoder, through
                                // its decoderFallback flag.
                                rendererSetup.decoderFallback = true;
                                // A fresh holder is made for each player. Its handler is shared by
                                // the renderers, the extractor, the player init and the ASS view,
                                // so all of them must come from this one holder.
                                activity.subtitleHolder = new AssSubtitleHolder();
                                AssHandler rendererHandler = activity.subtitleHolder.assHandler;
                                AssRenderersFactory assRenderersFactory = new AssRenderersFactory(rendererHandler, rendererSetup);
                                AssPlayerBuilder assPlayerBuilder = new AssPlayerBuilder(activity, assRenderersFactory);
                                // Each builder change is guarded by checkState on the built flag,
                                // so it throws if the builder was already used to make a player.
                                // Seek back and forward are both 10 s.
                                Checks.checkState(!assPlayerBuilder.built);
                                assPlayerBuilder.seekBackMs = 10000L;
                                Checks.checkState(!assPlayerBuilder.built);
                                assPlayerBuilder.seekForwardMs = 10000L;
                                HashMap<Object, Object> bufferTargets = new HashMap<>();
                                // The only buffer target is stored under the UNSET key's name.
                                bufferTargets.put(PlayerKey.UNSET.name, 144179200);
                                // Each check throws when the first value is below the second, for
                                // example when minBufferMs 20000 falls below bufferForPlaybackMs
                                // 1000. These constants pass, so the calls only validate the
                                // numbers passed in.
                                BufferPolicy.checkAtLeast(1000, 0, "bufferForPlaybackMs", "0");
                                BufferPolicy.checkAtLeast(2500, 0, "bufferForPlaybackAfterRebufferMs", "0");
                                BufferPolicy.checkAtLeast(20000, 1000, "minBufferMs", "bufferForPlaybackMs");
                                BufferPolicy.checkAtLeast(20000, 2500, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
                                BufferPolicy.checkAtLeast(50000, 20000, "maxBufferMs", "minBufferMs");
                                BufferAllocator allocator = new BufferAllocator();
                                // The policy gets a new allocator, the integers passed here and
                                // the target map above. It is wrapped in a FixedSupplier so the
                                // builder returns this same instance.
                                BufferPolicy bufferPolicy = new BufferPolicy(allocator, 20000, 20000, 2500, 2500, 25165824, false, bufferTargets);
                                Checks.checkState(!assPlayerBuilder.built);
                                assPlayerBuilder.loadControlSupplier = new FixedSupplier(0, bufferPolicy);
                                AssSubtitleHolder assSubtitleHolder = activity.subtitleHolder;
                                ExtractorSetup extractorSetup = new ExtractorSetup();
                                AssSubtitleParserFactory parserFactory = assSubtitleHolder.parserFactory;
                                // The extractor source is built with the holder's parser factory
                                // and handler. The same parser factory is also set on the media
                                // source builder, so both paths parse ASS through one factory.
                                ExtractorSource extractorSource = AssPlayerKt.withAssMkvSupport(extractorSetup, parserFactory, assSubtitleHolder.assHandler);
                                // The media source builder is paired with the source factory
                                // chosen above and the DRM provider. Its sources are built with
                                // the plain or hiDrm-wrapped factory.
                                MediaSourceBuilder mediaSourceBuilder = new MediaSourceBuilder(sourceFactory, extractorSource);
                                mediaSourceBuilder.setSubtitleParserFactory(parserFactory);
                                mediaSourceBuilder.setDrmSessionProvider(drmProvider);
                                Checks.checkState(!assPlayerBuilder.built);
                                assPlayerBuilder.sourceFactorySupplier = new FixedSupplier(1, mediaSourceBuilder);
                                Checks.checkState(!assPlayerBuilder.built);
                                // Marks the builder as used, so any later setter on it fails the
                                // checkState guards.
                                assPlayerBuilder.built = true;
                                // The new player is stored on the activity first, because every
                                // following step reads it back through activity.player.
                                activity.player = new PlayerImpl(assPlayerBuilder);
                                // Preferences sent with the episode metadata win. Otherwise the
                                // user's stored preferences are used, and if there is no user
                                // object none are applied.
                                JSONObject userJson = PlaybackActivity.readSession(activity.sessionStore).optJSONObject("user");
                                JSONObject preferences;
                                if (activity.lastMetadata.optJSONObject("preferences") != null) {
                                    preferences = activity.lastMetadata.optJSONObject("preferences");
                                } else if (userJson == null) {
                                    preferences = null;
                                } else {
                                    preferences = userJson.optJSONObject("preferences");
                                }
                                if (preferences != null) {
                                    PlayerImpl preferencesPlayer = activity.player;
                                    TrackPreferences currentPreferences = (TrackPreferences) preferencesPlayer.getTrackPreferences();
                                    Objects.requireNonNull(currentPreferences);
                                    TrackPreferencesBuilder preferencesBuilder = new TrackPreferencesBuilder(currentPreferences);
                                    // The audio and text languages are copied as given, and text
                                    // track type 3 is disabled when subtitleLanguage is "off".
                                    preferencesBuilder.setAudioLanguage(PlayerUtils.getJsonString("audioLanguage", preferences));
                                    preferencesBuilder.setTextLanguage(PlayerUtils.getJsonString("subtitleLanguage", preferences));
                                    preferencesBuilder.setTypeDisabled(3, "off".equals(PlayerUtils.getJsonString("subtitleLanguage", preferences)));
                                    preferencesPlayer.setTrackPreferences(preferencesBuilder.build());
                                }
                                // Intent extras are applied after the stored preferences, so a
                                // language picked earlier in this session overrides them.
                                String stringExtra = activity.getIntent().getStringExtra("chosenAudio");
                                String stringExtra2 = activity.getIntent().getStringExtra("chosenText");
                                TrackPreferences chosenPreferences = (TrackPreferences) activity.player.getTrackPreferences();
                                Objects.requireNonNull(chosenPreferences);
                                TrackPreferencesBuilder chosenBuilder = new TrackPreferencesBuilder(chosenPreferences);
                                // Only tag-shaped values are accepted: 2 or 3 letters, then
                                // subtags of 2 to 8 letters or digits joined by '-' or '_'.
                                // "pt-BR" and "en" match, while "portuguese" and "p" are ignored.
                                if (stringExtra != null && stringExtra.matches("[A-Za-z]{2,3}([-_][A-Za-z0-9]{2,8})*")) {
                                    chosenBuilder.setAudioLanguage(stringExtra);
                                }
                                // For text, "off" is accepted as well, and it both sets the
                                // language and disables type 3. Any other valid tag enables type 3
                                // again.
                                if (stringExtra2 != null && (stringExtra2.equals("off")
                                        || stringExtra2.matches("[A-Za-z]{2,3}([-_][A-Za-z0-9]{2,8})*"))) {
                                    chosenBuilder.setTextLanguage(stringExtra2);
                                    chosenBuilder.setTypeDisabled(3, stringExtra2.equals("off"));
                                }
                                // This runs even when neither extra was valid, in which case it
                                // writes back the preferences it just read.
                                activity.player.setTrackPreferences(new TrackPreferences(chosenBuilder));
                                // The root is cleared so views from an earlier run are removed
                                // before the new player view and spinner are added.
                                activity.rootLayout.removeAllViews();
                                // Inflated without attaching to the root, so it can be added below
                                // with explicit full-size layout params.
                                PlayerView playerView = (PlayerView) activity.getLayoutInflater().inflate(R.layout.berry_player, activity.rootLayout, false);
                                activity.playerView = playerView;
                                playerView.setPlayer(activity.player);
                                // The built-in buffering indicator and subtitle button are turned
                                // off, and the spinner added below is used in their place.
                                activity.playerView.setShowBuffering(0);
                                activity.playerView.setShowSubtitleButton(false);
                                AssSubtitleHolder assSubtitleHolder2 = activity.subtitleHolder;
                                PlayerImpl playerImpl4 = activity.player;
                                PlayerView playerView2 = activity.playerView;
                                AssHandler assHandler = assSubtitleHolder2.assHandler;
                                // The ASS handler has to be bound to the player before its
                                // AssSubtitleView is created below.
                                assHandler.init(playerImpl4);
                                if (playerView2.getSubtitleView() != null) {
                                    SubtitleView subtitleView = playerView2.getSubtitleView();
                                    // The caption style is set only when the player view has a
                                    // subtitle view. Embedded styles and font sizes from the
                                    // tracks still apply on top of it.
                                    subtitleView.setStyle(new CaptionStyleCompat(-1, 0, 0, 1, -16777216, null));
                                    subtitleView.setApplyEmbeddedStyles(true);
                                    subtitleView.setApplyEmbeddedFontSizes(true);
                                    // The ASS view is placed inside the subtitle view at
                                    // MATCH_PARENT (-1) in both directions, so it covers the same
                                    // area.
                                    playerView2.getSubtitleView()
                                            .addView(new AssSubtitleView(activity, assHandler), new FrameLayout.LayoutParams(-1, -1));
                                }
                                // Added after removeAllViews, and before the spinner, so the
                                // spinner draws above the player view.
                                activity.rootLayout.addView(activity.playerView, new FrameLayout.LayoutParams(-1, -1));
                                LoadingSpinnerView spinner = activity.spinner = new LoadingSpinnerView(activity);
                                ViewGroup rootLayout = activity.rootLayout;
                                // The spinner is a 48 dp square, converted to pixels by the
                                // activity's converter.
                                int spinnerWidth = activity.dpConverter.dp(48.0F);
                                int spinnerHeight = activity.dpConverter.dp(48.0F);
                                // 17 = Gravity.CENTER
                                rootLayout.addView(spinner, new FrameLayout.LayoutParams(spinnerWidth, spinnerHeight, 17));
                                // A next episode exists only when navigation.next is an object,
                                // and that decides whether the controller enables its next action.
                                JSONObject navigation = activity.lastMetadata.optJSONObject("navigation");
                                JSONObject next;
                                if (navigation == null) {
                                    next = null;
                                } else {
                                    next = navigation.optJSONObject("next");
                                }
                                String animeTitle = PlayerUtils.getJsonString("title", activity.lastMetadata.optJSONObject("anime"));
                                String episodeTitle = PlayerUtils.getJsonString("title", activity.lastMetadata.optJSONObject("episode"));
                                PlayerView controllerView = activity.playerView;
                                // With an anime title the heading reads "Anime / Episode". When
                                // the anime title is empty, only the episode title is shown.
                                String title = !animeTitle.isEmpty() ? animeTitle + " / " + episodeTitle : episodeTitle;
                                boolean hasNext = next != null;
                                MenuActionHandler nextHandler = new MenuActionHandler(activity, next);
                                // The controller is stored on the activity. Its series, animeId
                                // and profileId fields are set next from the same metadata.
                                PlayerControlsController playerController = new PlayerControlsController(controllerView, title, hasNext, nextHandler);
                                activity.controls = playerController;
                                JSONObject metadata = activity.lastMetadata;
                                playerController.series = metadata;
                                playerController.animeId = PlayerUtils.getJsonString("id", metadata.optJSONObject("anime"));
                                // Caption preferences are kept per profile in private
                                // SharedPreferences named "tv-subtitles-" plus the profile id.
                                // They are attached to the view as a tag under
                                // berry_caption_preferences.
                                String profileId = playerController.profileId = PlayerUtils.getJsonString("profileId", metadata);
                                Context context = playerController.activity;
                                PlayerView playerView3 = playerController.view;
                                playerView3.setTag(R.id.berry_caption_preferences,
                                        context.getSharedPreferences("tv-subtitles-".concat(profileId), 0));
                                // The subtitle style is applied only after the preferences tag is
                                // set on the view and the player is attached.
                                PlayerUtils.applySubtitleStyle(playerView3, (ExoPlayer) playerView3.getPlayer());
                                JSONObject episode = metadata.optJSONObject("episode");
                                // The episode line shows up only when metadata has an episode
                                // object, for example "T2 EP.5  Title".
                                if (episode != null) {
                                    ((TextView) playerView3.findViewById(R.id.berry_player_episode))
                                            .setText("T" + episode.optInt("season") + " EP." + episode.opt("number")
                                            + "  " + PlayerUtils.getJsonString("title", episode));
                                }
                                // A missing seasonEpisodes array is treated as empty, so the
                                // search below ends at once.
                                JSONArray seasonEpisodes = metadata.optJSONArray("seasonEpisodes");
                                if (seasonEpisodes == null) {
                                    seasonEpisodes = new JSONArray();
                                }
                                // Searches for the current episode's id in seasonEpisodes. If it
                                // is not found, the index is reset to 0.
                                int episodeIndex = 0;
                                while (true) {
                                    if (episodeIndex >= seasonEpisodes.length()) {
                                        episodeIndex = 0;
                                        break;
                                    }
                                    if (PlayerUtils.getJsonString("id", seasonEpisodes.optJSONObject(episodeIndex))
                                            .equals(PlayerUtils.getJsonString("id", episode))) {
                                        break;
                                    }
                                    episodeIndex++;
                                }
                                // The index is moved back one and clamped at 0. Current episode at
                                // position 3 gives 2, while position 0 or no match gives 0.
                                episodeIndex--;
                                playerController.buildEpisodeList(Math.max(0, episodeIndex));
                                PlayerImpl playerImpl5 = activity.player;
                                // The listener receives the preferences chosen above, which can be
                                // null, and is added straight to the player's listener list.
                                PlayerEventListener playerListener = new PlayerEventListener(activity, preferences);
                                playerImpl5.listeners.add(playerListener);
                                // Replaces the player's sources with the single stream item
                                PlayerImpl playerImpl6 = activity.player;
                                // Throws if drmBuilder has a license URI but no scheme. That state
                                // never comes from the Widevine path, which always sets both.
                                Checks.checkState(drmBuilder.licenseUri == null || drmBuilder.scheme != null);
                                PlaybackProperties playbackProperties;
                                if (uri != null) {
                                    // DRM settings are attached only when a scheme was set, so
                                    // hiDrm and plain streams get null here.
                                    DrmSettings drmSettings = drmBuilder.scheme != null ? new DrmSettings(drmBuilder) : null;
                                    // The start position passed here is Long.MIN_VALUE + 1. The
                                    // same value is used again for resolvePosition and msToUs
                                    // below.
                                    playbackProperties = new PlaybackProperties(uri, containerMimeType, drmSettings, streamKeys, subtitleList, -9223372036854775807L);
                                } else {
                                    playbackProperties = null;
                                }
                                ClipSettings clipSettings = new ClipSettings(clipBuilder);
                                LiveSettings liveSettings = new LiveSettings(liveBuilder);
                                MediaInfo mediaInfo = MediaInfo.EMPTY;
                                // Builds the single item from the episode id, the DRM-bearing
                                // playback properties, the subtitle list and the default clip,
                                // live, metadata and request values.
                                PlayableItem playableItem = new PlayableItem(mediaId, clipSettings, playbackProperties, liveSettings, mediaInfo, requestInfo);
                                ImmutableList items = ImmutableList.of(playableItem);
                                // Each item becomes a media source through the player's own source
                                // factory, which in practice is the media source builder given to
                                // the builder above.
                                playerImpl6.checkThread();
                                ArrayList sources = new ArrayList<>();
                                for (int index = 0; index < items.size(); index++) {
                                    sources.add(playerImpl6.mediaSourceFactory.createSource((PlayableItem) items.get(index)));
                                }
                                playerImpl6.checkThread();
                                playerImpl6.getCurrentIndex(playerImpl6.playbackInfo);
                                playerImpl6.getCurrentPosition();
                                // Counts one more pending change before the source list is
                                // swapped.
                                playerImpl6.pendingAcks++;
                                ArrayList snapshots = playerImpl6.sourceHolders;
                                // The snapshot list is cleared and refilled by index, so it ends
                                // up holding exactly one snapshot per new holder.
                                snapshots.clear();
                                ArrayList holders = new ArrayList<>();
                                // Each source is wrapped in a holder using the player's
                                // lazyPreparation setting, and each holder's uid and source are
                                // recorded as a snapshot.
                                for (int index = 0; index < sources.size(); index++) {
                                    MediaSourceBase source = (MediaSourceBase) sources.get(index);
                                    boolean lazyPreparation = playerImpl6.lazyPreparation;
                                    SourceHolder sourceHolder = new SourceHolder(source, lazyPreparation);
                                    holders.add(sourceHolder);
                                    Object uid = sourceHolder.uid;
                                    PlayableSource holderSource = sourceHolder.source;
                                    snapshots.add(index, new SourceSnapshot(uid, holderSource));
                                }
                                ShuffleOrder previousOrder = playerImpl6.shuffleOrder;
                                int holderCount = holders.size();
                                // The new shuffle order is seeded from the old order's Random and
                                // sized to the holder count, here 1.
                                long seed = previousOrder.random.nextLong();
                                Random random = new Random(seed);
                                playerImpl6.shuffleOrder = new ShuffleOrder(random).withLength(holderCount);
                                ShuffleOrder shuffleOrder = playerImpl6.shuffleOrder;
                                PlaylistTimeline timeline = new PlaylistTimeline(snapshots, shuffleOrder);
                                int windowCount = timeline.windowCount;
                                // The timeline is built from the snapshots and the new shuffle
                                // order, then checked against windowCount before a position is
                                // resolved.
                                if (!timeline.isEmpty() && -1 >= windowCount) {
                                    throw new InvalidSeekPositionException();
                                }
                                int firstIndex = timeline.firstIndex(playerImpl6.shuffleEnabled);
                                // The first index depends on whether shuffle is on. The masked
                                // state is the current playback info moved onto the new timeline
                                // at that index.
                                PlayerState maskedState = playerImpl6.maskTimeline(playerImpl6.playbackInfo, timeline,
                                        playerImpl6.resolvePosition(timeline, firstIndex, -9223372036854775807L));
                                // A masked state of 1 is left as is. Otherwise it becomes 4 when
                                // the timeline is empty or firstIndex >= windowCount, and 2 when
                                // the index is in range. When firstIndex is -1 on a non-empty
                                // timeline, the masked value is kept.
                                int playbackState = maskedState.state;
                                if (playbackState != 1) {
                                    if (!timeline.isEmpty()) {
                                        if (firstIndex != -1) {
                                            if (firstIndex < windowCount) {
                                                playbackState = 2;
                                            } else {
                                                playbackState = 4;
                                            }
                                        }
                                    } else {
                                        playbackState = 4;
                                    }
                                }
                                PlayerState newState = PlayerImpl.withState(maskedState, playbackState);
                                InternalPlayer internalPlayer = playerImpl6.internalPlayer;
                                long startPositionUs = TimeUtil.msToUs(-9223372036854775807L);
                                ShuffleOrder updateOrder = playerImpl6.shuffleOrder;
                                // Message 17 carries the holders, shuffle order, first index and
                                // start position to the internal player's handler. It is sent
                                // before updateState so both see the same list.
                                internalPlayer.handler.obtainMessage(17, new SourceListUpdate(holders, updateOrder, firstIndex, startPositionUs)).sendToTarget();
                                // The third argument is true only when the period uid changes and
                                // the old timeline was not empty.
                                playerImpl6.updateState(newState, 0,
                                        !playerImpl6.playbackInfo.periodId.uid.equals(newState.periodId.uid)
                                                && !playerImpl6.playbackInfo.timeline.isEmpty(),
                                        4, playerImpl6.requestedPosition(newState), -1, false);
                                AssSubtitleHolder fontHolder = activity.subtitleHolder;
                                // A LinkedHashSet keeps the first-seen order and drops repeated
                                // font URLs across all tracks.
                                LinkedHashSet<String> fontUrls = new LinkedHashSet<>();
                                for (int index = 0; index < tracks.length(); index++) {
                                    JSONObject track = tracks.optJSONObject(index);
                                    if (track != null) {
                                        JSONArray trackFonts = track.optJSONArray("font_urls");
                                        if (trackFonts != null) {
                                            // The 32-URL cap is checked only in the inner loop.
                                            // Once it is reached, later tracks are still visited
                                            // but add nothing.
                                            for (int fontIndex = 0; fontIndex < trackFonts.length() && fontUrls.size() < 32; fontIndex++) {
                                                String fontUrl = trackFonts.optString(fontIndex);
                                                // Fonts are taken only from a host that
                                                // isSameSiteHost matches with the stream URL. Other
                                                // URLs are skipped.
                                                if (PlayerUtils.isSameSiteHost(fontUrl, streamUrl)) {
                                                    fontUrls.add(fontUrl);
                                                }
                                            }
                                        }
                                    }
                                }
                                // Each font is loaded on the holder's executor through the stream
                                // data source factory, the same one that carries the context
                                // token.
                                for (String fontUrl : fontUrls) {
                                    fontHolder.executor.execute(new FontFetchTask(fontHolder, dataSourceFactory, fontUrl, 1));
                                }
                                // A TV restart request is honoured only on a TV device. On other
                                // devices the extra is ignored and progress can still be applied.
                                boolean restart = activity.getIntent().getBooleanExtra("tvRestart", false) && activity.isTvDevice();
                                // The saved progress is used only when nothing set a resume
                                // position before. It is converted from seconds to milliseconds,
                                // so positionSeconds 754 becomes 754000.
                                if (activity.resumePosition == 0L && !restart && activity.lastMetadata.optJSONObject("progress") != null) {
                                    activity.resumePosition = activity.lastMetadata.optJSONObject("progress").optLong("positionSeconds") * 1000L;
                                }
                                // The seek happens before prepare, so loading starts at the resume
                                // position, which is 0 when there is no progress.
                                activity.player.seekTo(activity.resumePosition);
                                activity.player.prepare();
                                PlayerImpl startedPlayer = activity.player;
                                startedPlayer.checkThread();
                                startedPlayer.setPlayWhenReady(true);
                                // Any pending watchdog is removed first, so each run leaves
                                // exactly one scheduled, 15 s from now.
                                activity.mainHandler.removeCallbacks(activity.playbackWatchdog);
                                activity.mainHandler.postDelayed(activity.playbackWatchdog, 15000L);
                                // Only hiDrm playback schedules the license check, 1 s after
                                // start. Earlier pending checks are removed in the same way.
                                if (hiDrm != 0) {
                                    activity.mainHandler.removeCallbacks(activity.licenseCheck);
                                    activity.mainHandler.postDelayed(activity.licenseCheck, 1000L);
                                }
                                return;
                            }
                            activity.showError(null);
                        }
                    }
                    return;
                }
        }
    }
}
