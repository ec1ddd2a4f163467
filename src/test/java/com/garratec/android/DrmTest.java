/*
 * Signs in against StandInServer before each test, then opens PlaybackActivity for an episode and
 * checks how it handles two kinds of protected stream. Widevine cases check the licence request
 * headers, refusal before any player is built, and AuthInterceptor's retry and credential rules.
 * HiDRM cases check enrolment, decryption through the player's own data source chain, and licence
 * renewal against SystemClock time advanced by the main looper. They also check refusal of unsafe
 * manifests, files and account switches. waitFor polls a condition while idling the main looper so
 * posted work can run. Static fields on WidevineDevice, StandInServer and HiDrmRoutes set up the
 * scenario for each case.
 */
package com.garratec.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.WindowManager;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import okhttp3.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import server.HiDrmRoutes;
import server.StandInServer;
import session.SessionStore;

/**
 * Widevine settings and licence interceptor; HiDRM session, renewal, expiry, manifest check, decryption.
 * One sandbox for the whole class: the JVM loads libberry_hidrm into one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidevineDevice.class)
public class DrmTest {
    /**
     * The one URL the interceptor treats as the licence endpoint: requests to it carry the bearer
     * and DRM session headers, and requests to any other URL lose both.
     */
    static final String LICENCE = "https://streaming.example/api/drm/widevine/license";
    static final String MPD = "https://streaming.example/media/ep-0003/manifest.mpd";
    final Application app = RuntimeEnvironment.getApplication();
    JSONObject session;

    /**
     * Posts JSON under the mobile API base with a fresh OkHttpClient and parses the reply body as
     * a JSON object.
     */
    static JSONObject post(String path, String json) throws IOException, org.json.JSONException {
        Request request = new Request.Builder().url("https://app.example/api/mobile/v1/" + path)
                .post(RequestBody.create(json, MediaType.get("application/json"))).build();
        try (Response r = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    /**
     * Checks up to 1500 times, idling the main looper and sleeping 10 ms between checks, so about
     * 15 s of sleep at most; then the final assertion fails the test if the condition still does
     * not hold.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void signIn() throws Exception {
        // Restored before each test because widevineOnADeviceWithoutTheSchemeIsRefusedBeforeBuild
        // turns it off.
        WidevineDevice.supported = true;
        device.AndroidKeyStore.install();
        StandInServer.start();
        post("auth/login/start", "{\"email\":\"demo@berry.example\",\"password\":\"berry-demo\"}");
        // Verification needs the code the server recorded for the start call, so the two posts
        // must run in this order; the returned session is written where the app reads it.
        session = post("auth/login/verify", "{\"email\":\"demo@berry.example\",\"code\":\""
                + StandInServer.lastCode("demo@berry.example") + "\"}");
        new SessionStore(app).writeSession(session);
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    ActivityController<PlaybackActivity> play(String episode) {
        return Robolectric.buildActivity(PlaybackActivity.class,
                new Intent(app, PlaybackActivity.class).putExtra("episodeId", episode)).setup();
    }

    static boolean ready(PlaybackActivity activity) {
        // Playback state 3 is Media3's Player.STATE_READY.
        return activity.player != null && activity.player.getPlaybackState() == 3;
    }

    static boolean secure(PlaybackActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /** The error dialog is up, and no player was built and nothing secured. */
    static void refusedBeforeBuild(PlaybackActivity activity) throws InterruptedException {
        waitFor(() -> activity.errorDialog != null && activity.errorDialog.isShowing());
        assertNull(activity.player);
        assertFalse(secure(activity));
    }

    /**
     * Drains a DataSource into memory by opening it, reading until -1 and closing it. An
     * IOException skips the close and propagates, and callers assert on its message.
     */
    static byte[] read(DataSource source, String url) throws IOException {
        source.open(new DataSpec(Uri.parse(url)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = source.read(buffer, 0, buffer.length)) != -1; ) out.write(buffer, 0, n);
        source.close();
        return out.toByteArray();
    }

    /** An upstream that answers one fixed body. */
    static final class Canned implements DataSource {
        final byte[] body;
        int position;

        Canned(String body) {
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Rewinds, so one Canned can be opened and read more than once.
         */
        public long open(DataSpec spec) {
            position = 0;
            return body.length;
        }

        public int read(byte[] buffer, int offset, int length) {
            // Whatever remains, capped at length; once position reaches the end this is 0 and read
            // reports -1.
            int n = Math.min(length, body.length - position);
            if (n <= 0) return -1;
            System.arraycopy(body, position, buffer, offset, n);
            position += n;
            return n;
        }

        public Uri getUri() {
            return null;
        }

        public void close() {}
    }

    /**
     * Returns the last length bytes. Decrypted segments are only required to end with the clear
     * bytes, so comparisons go through this.
     */
    static byte[] tail(byte[] data, int length) {
        return Arrays.copyOfRange(data, data.length - length, data.length);
    }

    // ---- Widevine ----

    @Test
    public void widevineEpisodePlaysSecuredWithTheLicenceHeaders() throws Exception {
        PlaybackActivity activity = play("ep-0004").get();
        waitFor(() -> ready(activity));
        assertTrue(secure(activity));
        // Exactly one licence request is expected for the whole playback.
        assertEquals(1, StandInServer.widevineRequests.size());
        Map<String, String> headers = StandInServer.widevineRequests.get(0);
        assertEquals("Bearer " + new SessionStore(app).readSession().getString("accessToken"), headers.get("Authorization"));
        assertEquals("https://streaming.example", headers.get("Origin"));
        assertEquals("BerryAndroid/1.0.3", headers.get("User-Agent"));
        assertEquals(activity.lastMetadata.getJSONObject("player").getJSONObject("drm").getString("sessionToken"),
                headers.get("x-berry-drm-session"));
    }

    @Test
    public void widevineBadLicenceUrlOrTokenIsRefusedBeforeBuild() throws Exception {
        // First an off-host licence URL with a 36-character token, then a relative URL with the
        // five-character token "short"; each must be refused.
        String token = "abcdefghijklmnopqrstuvwxyz0123456789";
        StandInServer.watchPlayer.put("drm", Map.of("keySystem", "com.widevine.alpha",
                "licenseUrl", "https://evil.example/api/drm/widevine/license", "sessionToken", token));
        refusedBeforeBuild(play("ep-0004").get());
        StandInServer.watchPlayer.put("drm", Map.of("keySystem", "com.widevine.alpha",
                "licenseUrl", "/api/drm/widevine/license", "sessionToken", "short"));
        refusedBeforeBuild(play("ep-0004").get());
        // Neither refusal may reach the licence endpoint.
        assertTrue(StandInServer.widevineRequests.isEmpty());
    }

    @Test
    public void widevineOnADeviceWithoutTheSchemeIsRefusedBeforeBuild() throws Exception {
        WidevineDevice.supported = false;
        refusedBeforeBuild(play("ep-0004").get());
        assertTrue(StandInServer.widevineRequests.isEmpty());
    }

    @Test
    public void licenceInterceptorRefreshesOnceOn401AndStripsCredentialsElsewhere() throws Exception {
        ApiClient api = new ApiClient(app);
        String drm = api.request("GET", "watch/ep-0004", null, true).getJSONObject("player")
                .getJSONObject("drm").getString("sessionToken");
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new AuthInterceptor(LICENCE, session.getString("sessionId"), api)).build();
        RequestBody challenge = RequestBody.create(new byte[]{1, 2, 3}, MediaType.get("application/octet-stream"));
        // With the access token expired, the first licence call is rejected, so the interceptor
        // must refresh and resend. The server therefore sees two requests, and the 200 comes from
        // the second.
        StandInServer.expireAccessTokens();
        try (Response r = client.newCall(new Request.Builder().url(LICENCE).header("x-berry-drm-session", drm)
                .post(challenge).build()).execute()) {
            assertEquals(200, r.code());
        }
        String refreshed = new SessionStore(app).readSession().getString("accessToken");
        assertNotEquals(session.getString("accessToken"), refreshed);
        assertEquals(2, StandInServer.widevineRequests.size());
        assertEquals("Bearer " + refreshed, StandInServer.widevineRequests.get(1).get("Authorization"));

        // Any other URL goes out without the bearer token or the DRM session.
        try (Response r = client.newCall(new Request.Builder().url(LICENCE + "?other").header("x-berry-drm-session", drm)
                .header("Authorization", "Bearer " + refreshed).post(challenge).build()).execute()) {
            assertEquals(401, r.code());
        }
        // The third recorded request is the one sent to the query URL; it went out without either
        // header, although both were set on the request.
        assertFalse(StandInServer.widevineRequests.get(2).containsKey("Authorization"));
        assertFalse(StandInServer.widevineRequests.get(2).containsKey("x-berry-drm-session"));

        // Another account signed in since: the interceptor refuses instead of borrowing its token.
        new SessionStore(app).writeSession(new JSONObject(session.toString()).put("sessionId", "other"));
        // The store now names a different sessionId from the one the interceptor was built with.
        // The interceptor throws before sending, so the request count stays at three.
        try {
            client.newCall(new Request.Builder().url(LICENCE).post(challenge).build()).execute().close();
            fail();
        } catch (IOException expected) {
            assertEquals("A conta ativa foi alterada.", expected.getMessage());
        }
        assertEquals(3, StandInServer.widevineRequests.size());
    }

    // ---- HiDRM ----

    @Test
    public void hiDrmEpisodeEnrollsOncePlaysDecryptedAndStopsAndWipesOnClose() throws Exception {
        ActivityController<PlaybackActivity> controller = play("ep-0003");
        PlaybackActivity activity = controller.get();
        waitFor(() -> ready(activity));
        HiDrmSession drm = activity.hiDrmSession;
        assertTrue(secure(activity));
        // Expiry is measured on SystemClock.elapsedRealtime, the clock that the looper's idleFor
        // advances in the renewal test.
        assertTrue(drm.playing && drm.handle != 0 && drm.licenseExpiresAt > SystemClock.elapsedRealtime());
        assertEquals(2, drm.segments.size()); // video and audio init segments registered

        // The identity sits encrypted in the account's slot and is reused by the next session.
        SharedPreferences prefs = app.getSharedPreferences("berry_hidrm", 0);
        // The slot key is the SHA-256 digest of u1 in URL-safe Base64, with no padding or wrap.
        // Exactly one preference exists, and its value is two Base64 strings joined by a colon.
        String slot = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest("u1".getBytes(StandardCharsets.UTF_8)),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        String stored = prefs.getString(slot, "");
        assertEquals(1, prefs.getAll().size());
        assertTrue(stored.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        // A second session for the same episode must reuse the stored device id and leave the
        // stored value untouched.
        HiDrmSession again = new HiDrmSession(app, new ApiClient(app), "ep-0003",
                activity.lastMetadata.getJSONObject("player").getJSONObject("drm"));
        assertEquals(drm.deviceId, again.deviceId);
        assertEquals(stored, prefs.getString(slot, ""));
        again.close();

        // Segments come decrypted through the player's own data source chain; init segments as served.
        DataSource source = activity.player.mediaSourceFactory.dataSourceFactory.createDataSource();
        // Bytes 4 to 7 of an MP4 file hold the first box's type, ftyp, so this confirms the init
        // segment comes through as served.
        assertEquals("ftyp", new String(read(source, "https://streaming.example/media/ep-0003/video/init.mp4"), 4, 4,
                StandardCharsets.US_ASCII));
        byte[] segment = read(source, "https://streaming.example/media/ep-0003/video/seg-2.m4s");
        byte[] clear = HiDrmRoutes.clear.get("asset-e3/video/seg-2.m4s");
        assertArrayEquals(clear, tail(segment, clear.length));

        // Pausing, stopping and destroying the activity must close the session. The handle returns
        // to 0, the activity's field is cleared, playing is off after the stop request, and the
        // registered segments are removed.
        controller.pause().stop().destroy();
        waitFor(() -> drm.handle == 0 && activity.hiDrmSession == null);
        assertFalse(drm.playing); // the stop request went through
        assertTrue(drm.segments.isEmpty());
    }

    @Test
    public void hiDrmRenewsNearExpiryToleratesARefusedRenewalAndStopsWithTheErrorAtExpiry() throws Exception {
        // A 40 s licence: after 12 s, 28 s remain, which falls inside the 30 s renewal window.
        HiDrmRoutes.licenseMillis = 40_000L;
        PlaybackActivity activity = play("ep-0003").get();
        waitFor(() -> ready(activity));
        activity.player.pause();
        HiDrmSession drm = activity.hiDrmSession;
        DataSource source = activity.player.mediaSourceFactory.dataSourceFactory.createDataSource();
        long first = drm.licenseExpiresAt;

        // 12 s later the licence is within 30 s of expiry: the next segment renews it and re-registers the inits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        byte[] segment = read(source, "https://streaming.example/media/ep-0003/audio/seg-1.m4s");
        // The renewed expiry must sit at least 11 s past the first, which matches a fresh 40 s
        // licence issued about 12 s later.
        assertTrue(drm.licenseExpiresAt >= first + 11_000L);
        byte[] clear = HiDrmRoutes.clear.get("asset-e3/audio/seg-1.m4s");
        assertArrayEquals(clear, tail(segment, clear.length));

        // A refused renewal is tolerated while the licence lasts: the next segment still decrypts.
        HiDrmRoutes.refuse = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        segment = read(source, "https://streaming.example/media/ep-0003/audio/seg-2.m4s");
        clear = HiDrmRoutes.clear.get("asset-e3/audio/seg-2.m4s");
        assertArrayEquals(clear, tail(segment, clear.length));

        // Past the licence's end: segments fail and the poll stops playback with the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        // At about 57 s the renewed licence, which ends near 52 s, has run out, so the read fails
        // with this message.
        try {
            read(source, "https://streaming.example/media/ep-0003/audio/seg-2.m4s");
            fail();
        } catch (IOException expected) {
            assertEquals("Licenca HiDRM expirou.", expected.getMessage());
        }
        // Playback resumes so the periodic check can act; 1.1 s of looper time lets it run. The
        // error dialog must then show and playWhenReady be off.
        activity.player.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> activity.errorDialog != null && activity.errorDialog.isShowing());
        assertFalse(activity.player.getPlayWhenReady());
    }

    @Test
    public void hiDrmRefusesUntrustedRootAndNonDashStream() throws Exception {
        // An untrusted root stops the session before any player exists. The root is restored
        // before the second case, so only the HLS mime type is at fault there.
        HiDrmRoutes.trustRoot = "untrusted-root";
        PlaybackActivity activity = play("ep-0003").get();
        refusedBeforeBuild(activity);
        assertNull(activity.hiDrmSession);
        HiDrmRoutes.trustRoot = HiDrmRoutes.TRUST_ROOT;
        StandInServer.watchPlayer.put("mimeType", "application/x-mpegURL");
        refusedBeforeBuild(play("ep-0003").get());
    }

    @Test
    public void segmentingSourceRefusesUnsafeManifestsOtherFilesAndAnotherAccount() throws Exception {
        // Built directly, without an activity, from a minimal window holding a key system and an
        // asset id.
        JSONObject window = new JSONObject().put("keySystem", "org.berry.hidrm.software.v1").put("assetId", "asset-e3");
        HiDrmSession drm = new HiDrmSession(app, new ApiClient(app), "ep-0003", window);
        // Each manifest must be refused: a dynamic presentation, a BaseURL pointing off host, and
        // a DOCTYPE declaring an external entity.
        String[] unsafe = {
            "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\"><Period/></MPD>",
            "<MPD type=\"static\"><BaseURL>https://evil.example/</BaseURL><Period><AdaptationSet><Representation id=\"v\">"
                + "<SegmentTemplate initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\"/>"
                + "</Representation></AdaptationSet></Period></MPD>",
            "<!DOCTYPE MPD [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><MPD type=\"static\">&x;</MPD>",
        };
        for (String manifest : unsafe) {
            try {
                // The Canned upstream serves the manifest body, and the factory checks it when the
                // MPD URL is read.
                read(new app.task.SubtitleSourceFactory(() -> new Canned(manifest), drm, MPD).createDataSource(), MPD);
                fail(manifest);
            } catch (IOException expected) {
                assertEquals("Manifesto HiDRM recusado.", expected.getMessage());
            }
        }
        // A path under the episode that is not one of its segments is refused at open.
        try {
            new app.task.SubtitleSourceFactory(() -> new Canned(""), drm, MPD).createDataSource()
                    .open(new DataSpec(Uri.parse("https://streaming.example/media/ep-0003/video/other.bin")));
            fail();
        } catch (IOException expected) {
            assertEquals("Recurso HiDRM nao permitido.", expected.getMessage());
        }
        try {
            // (1 << 22) + 1 = 4,194,305 bytes, one byte more than 1 << 22, must be refused.
            new HiDrmSegmenter(drm).decrypt("video", new byte[(1 << 22) + 1], true);
            fail();
        } catch (IOException expected) {
            assertEquals("Limite de faixas HiDRM.", expected.getMessage());
        }
        // Switching the stored sessionId makes decryption refuse even a 16-byte input.
        new SessionStore(app).writeSession(new JSONObject(session.toString()).put("sessionId", "other"));
        try {
            new HiDrmSegmenter(drm).decrypt("video", new byte[16], true);
            fail();
        } catch (IOException expected) {
            assertEquals("A conta ativa mudou.", expected.getMessage());
        }
        // Closing resets the handle to 0.
        drm.close();
        assertEquals(0, drm.handle);
    }
}
