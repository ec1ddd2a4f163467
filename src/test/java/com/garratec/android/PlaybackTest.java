/*
 * Starts StandInServer before each test, signs in over HTTP with OkHttp, and stores the session so
 * that PlaybackActivity, built through Robolectric, finds it. Helpers pump the main looper while
 * sleeping in real time, because replies from the server come in off the main thread. Tests change
 * the watch response through the static StandInServer.watchPlayer map and clear it after use. They
 * read the progress the server keeps for an episode back through the same HTTP calls. The server
 * is stopped after each test, so each test starts against a fresh one.
 */
package com.garratec.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import okhttp3.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import server.StandInServer;
import session.SessionStore;

/** Playback against the stand-in server: load, play, resume, spinner, errors; progress and next episode; subtitles. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every path in call is appended to this base.
     */
    static final String API = "https://app.example/api/mobile/v1/";
    JSONObject session;

    /**
     * A null json sends no body, which GET needs; the response body is parsed as JSON whatever the
     * status code.
     */
    static JSONObject call(String method, String path, String json, String token) throws Exception {
        Request.Builder b = new Request.Builder().url(API + path)
                .method(method, json == null ? null : RequestBody.create(json, MediaType.get("application/json")));
        if (token != null) b.header("Authorization", "Bearer " + token);
        try (Response r = new OkHttpClient().newCall(b.build()).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 4500 rounds of idle plus a 10 ms sleep, so at least 45 s of real time, before the
        // final assert fails the test.
        for (int i = 0; i < 4500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Before
    public void signIn() throws Exception {
        // The keystore is installed before the server starts and before the session is written
        // below.
        device.AndroidKeyStore.install();
        StandInServer.start();
        call("POST", "auth/login/start", "{\"email\":\"demo@berry.example\",\"password\":\"berry-demo\"}", null);
        // Sign-in takes two steps: start, then verify with the code the server recorded for this
        // email.
        session = call("POST", "auth/login/verify", "{\"email\":\"demo@berry.example\",\"code\":\""
                + StandInServer.lastCode("demo@berry.example") + "\"}", null);
        new SessionStore(RuntimeEnvironment.getApplication()).writeSession(session);
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    static Intent intent(String episode) {
        return new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class).putExtra("episodeId", episode);
    }

    static PlaybackActivity play(Intent intent) throws Exception {
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        // Also returns once an error dialog exists, so the error tests can call it too.
        waitFor(() -> ready(activity) || activity.errorDialog != null);
        return activity;
    }

    static boolean ready(PlaybackActivity activity) {
        // State 3 is Media3's STATE_READY.
        return activity.player != null && activity.player.getPlaybackState() == 3;
    }

    /** The report the server holds for the episode (null if none). */
    JSONObject stored(String episode) throws Exception {
        // optJSONObject gives null when the reply has no progress object.
        return call("GET", "watch/" + episode, null, session.getString("accessToken")).optJSONObject("progress");
    }

    void waitStored(String episode, long position, boolean completed) throws Exception {
        // Polls up to 200 times, with 20 ms sleeps and an idle between them, so the activity's
        // reports can reach the server; position and completed must both match exactly.
        for (int i = 0; i < 200; i++) {
            JSONObject p = stored(episode);
            if (p != null && p.getLong("positionSeconds") == position && p.getBoolean("completed") == completed) return;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        fail("server progress " + stored(episode) + ", expected " + position + "/" + completed);
    }

    static void click(AlertDialog dialog, int which) {
        // performClick is true only when the button has a click listener; the idle then runs the
        // work the click posted.
        assertTrue(dialog.getButton(which).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Selects the group of the type whose first format has the language, as an override (the user's choice). */
    static void choose(PlaybackActivity activity, int type, String language) {
        // Only the first format's language is checked, and track 0 is chosen; an override of the
        // same type replaces any earlier one.
        for (Tracks.Group g : activity.player.getCurrentTracks().getGroups()) {
            if (g.getType() == type && language.equals(g.getTrackFormat(0).language)) {
                activity.player.setTrackSelectionParameters(activity.player.getTrackSelectionParameters().buildUpon()
                        .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), 0)).build());
            }
        }
    }

    static List<Format> selected(PlaybackActivity activity, int type) {
        List<Format> out = new ArrayList<>();
        for (Tracks.Group g : activity.player.getCurrentTracks().getGroups())
            for (int i = 0; i < g.length; i++) if (g.getType() == type && g.isTrackSelected(i)) out.add(g.getTrackFormat(i));
        return out;
    }

    /** A `play` on the shell starts the screen, which reads watch/{id}, builds the player and plays the stream. */
    @Test
    public void shellPlayLoadsWatchAndPlaysTheStream() throws Exception {
        ShellHarness shell = new ShellHarness();
        // The bridge request acknowledges play with ok true; the intent the shell started is then
        // run as the screen.
        assertTrue(shell.request("{\"id\":\"p1\",\"op\":\"play\",\"episodeId\":\"ep-0001\",\"animeId\":\"a1\"}").getBoolean("ok"));
        PlaybackActivity activity = play(shadowOf(shell.shell).getNextStartedActivity());
        assertTrue(ready(activity));
        assertEquals("ep-0001", activity.lastMetadata.getJSONObject("episode").getString("id"));
        // The duration of 24000 ms comes from the stream the server serves.
        assertEquals(24000, activity.player.getDuration());
        assertTrue(activity.player.isPlaying());
        assertEquals(View.GONE, activity.spinner.getVisibility());
        idleFor(6);
        assertEquals(6, activity.player.getCurrentPosition() / 1000);
        assertNull(activity.errorDialog);
    }

    /** Saved state wins, then the server's progress; the restart extra starts at zero on TV only. */
    @Test
    public void startPositionFromSavedStateServerProgressOrRestartOnTv() throws Exception {
        call("POST", "progress", "{\"episodeId\":\"ep-0001\",\"positionSeconds\":9,\"durationSeconds\":24}", session.getString("accessToken"));
        // With no saved state, the server's 9 s is used.
        assertEquals(9000, play(intent("ep-0001")).player.getCurrentPosition());
        // Off TV, the restart extra is ignored.
        assertEquals(9000, play(intent("ep-0001").putExtra("tvRestart", true)).player.getCurrentPosition());
        RuntimeEnvironment.setQualifiers("+television");
        assertEquals(9000, play(intent("ep-0001")).player.getCurrentPosition());
        // On TV, the restart extra overrides the server's 9 s and starts at 0.
        ActivityController<PlaybackActivity> c = Robolectric.buildActivity(PlaybackActivity.class, intent("ep-0001").putExtra("tvRestart", true)).setup();
        waitFor(() -> ready(c.get()));
        assertEquals(0, c.get().player.getCurrentPosition());
        c.get().player.seekTo(5000);
        // Recreating keeps the 5000 ms from saved state, which wins over the restart extra and the
        // server's progress.
        c.recreate();
        waitFor(() -> ready(c.get()));
        assertEquals(5000, c.get().player.getCurrentPosition());
    }

    /** Progress every 15 s, the completed report at the end, autoplay of the next episode with the chosen languages. */
    @Test
    public void progressThenAutoplayNextEpisodeWithChosenLanguages() throws Exception {
        PlaybackActivity activity = play(intent("ep-0001"));
        // Before any choice, the selected subtitle is pt-BR.
        assertEquals("pt-BR", selected(activity, C.TRACK_TYPE_TEXT).get(0).language);
        choose(activity, C.TRACK_TYPE_TEXT, "en");
        choose(activity, C.TRACK_TYPE_AUDIO, "ja");
        idleFor(15);
        waitStored("ep-0001", 15, false);
        // 15 s plus 9 s reaches the 24 s end, so the screen finishes after sending a completed
        // report of 24.
        idleFor(9);
        waitFor(activity::isFinishing);
        waitStored("ep-0001", 24, true);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("ep-0002", next.getStringExtra("episodeId"));
        // The next episode's intent carries both chosen languages, and the new screen selects the
        // chosen subtitle.
        assertEquals("en", next.getStringExtra("chosenText"));
        assertEquals("ja", next.getStringExtra("chosenAudio"));
        PlaybackActivity b = play(next);
        assertTrue(ready(b));
        assertEquals("en", selected(b, C.TRACK_TYPE_TEXT).get(0).language);
    }

    /** Forced reports on pause and destroy; one in flight queues the latest forced one and drops unforced ones. */
    @Test
    public void forcedReportsQueueWhileOneIsInFlight() throws Exception {
        ActivityController<PlaybackActivity> c = Robolectric.buildActivity(PlaybackActivity.class, intent("ep-0002")).setup();
        PlaybackActivity activity = c.get();
        waitFor(() -> ready(activity));
        activity.player.seekTo(3000);
        // Pausing sends a forced report, which stays in flight for the next steps.
        activity.player.pause();
        assertTrue(activity.progressSending);
        activity.player.seekTo(5000);
        // An unforced report while one is in flight is dropped, so nothing is queued.
        activity.saveProgress(false, false);
        assertNull(activity.queuedProgress);
        activity.saveProgress(true, false);
        activity.player.seekTo(7000);
        activity.saveProgress(true, false);
        // The second forced report replaces the first in the queue: 7000 ms gives 7.
        assertEquals(7, activity.queuedProgress.getLong("positionSeconds"));
        waitFor(() -> !activity.progressSending);
        assertNull(activity.queuedProgress);
        waitStored("ep-0002", 7, false);
        // Right after a report, an unforced one sends nothing; 14 s later one goes out.
        activity.saveProgress(false, false);
        assertFalse(activity.progressSending);
        idleFor(14);
        activity.saveProgress(false, false);
        assertTrue(activity.progressSending);
        waitFor(() -> !activity.progressSending);
        activity.player.seekTo(11000);
        c.pause();
        assertTrue(activity.progressSending);
        activity.player.seekTo(13000);
        // The pause report is still in flight, so destroy queues a forced 13 s report, and that
        // value is the one the server ends with.
        c.stop().destroy();
        waitStored("ep-0002", 13, false);
    }

    /** Without autoplay the next-episode dialog asks first; activity changed session or profile closes the screen instead. */
    @Test
    public void nextEpisodeDialogAndChangedSessionCloses() throws Exception {
        call("PATCH", "settings", "{\"autoplay\":false}", session.getString("accessToken"));
        for (boolean changed : new boolean[] {false, true}) {
            // Progress of 23 s leaves one second of the episode to play.
            call("POST", "progress", "{\"episodeId\":\"ep-0001\",\"positionSeconds\":23}", session.getString("accessToken"));
            // A late completed report from an earlier screen may make this one start at the end (ENDED at once).
            PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class, intent("ep-0001")).setup().get();
            // Accepts READY or ENDED (4), since the start position may already be the end.
            waitFor(() -> activity.player != null && activity.player.getPlaybackState() >= 3);
            idleFor(1);
            AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Crosswind", message(d));
            assertFalse(activity.isFinishing());
            // On the second pass, the stored session's activeProfileId is changed before the
            // click.
            if (changed) new SessionStore(activity).writeSession(new JSONObject(session.toString()).put("activeProfileId", "p2"));
            click(d, AlertDialog.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Without a change, the positive button starts ep-0002; with a change, the screen
            // finishes and starts nothing.
            assertEquals(changed ? null : "ep-0002", next == null ? null : next.getStringExtra("episodeId"));
        }
    }

    /** 401/403 resets the player once, then the refused message; retry clears the count and plays again. */
    @Test
    public void refusedStreamResetsOnceThenRetryPlays() throws Exception {
        // The server refuses a stream with this context token, which the messages below show as
        // HTTP 403.
        StandInServer.watchPlayer.put("streamContextToken", "not-issued-by-watch");
        PlaybackActivity activity = play(intent("ep-0001"));
        waitFor(() -> activity.errorDialog != null);
        // A count of 1 shows one reset before the error dialog appeared.
        assertEquals(1, activity.retryCount);
        assertTrue(message(activity.errorDialog).startsWith("O servidor recusou o acesso ao video."));
        assertTrue(message(activity.errorDialog).endsWith("(HTTP 403)"));
        StandInServer.watchPlayer.clear();
        click(activity.errorDialog, AlertDialog.BUTTON_POSITIVE);
        // Retry resets the count before playing again.
        assertEquals(0, activity.retryCount);
        waitFor(() -> ready(activity));
        assertFalse(activity.isFinishing());
    }

    /** 404/410, decoder, connection and other failures each get their message with retry and back; the watchdog too. */
    @Test
    public void errorMessagesWithRetryAndBack() throws Exception {
        PlaybackActivity gone = play(intent("ep-0005"));
        // ep-0005 answers 410; the negative button finishes the screen.
        assertTrue(message(gone.errorDialog).endsWith("(HTTP 410)"));
        assertEquals("Tentar novamente", gone.errorDialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(gone.errorDialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(gone.isFinishing());
        // A stream URL that does not exist gives 404, which shows its message without any reset,
        // as the count of 0 confirms.
        StandInServer.watchPlayer.put("streamUrl", "https://streaming.example/media/ep-0001/missing.m3u8");
        PlaybackActivity missing = play(intent("ep-0001"));
        assertTrue(message(missing.errorDialog).startsWith("Um arquivo deste episodio esta indisponivel."));
        assertTrue(message(missing.errorDialog).endsWith("(HTTP 404)"));
        assertEquals(0, missing.retryCount);
        StandInServer.watchPlayer.clear();

        PlaybackActivity activity = play(intent("ep-0001"));
        String[] expected = {"O aparelho nao conseguiu decodificar", "A conexao com o video foi interrompida", "Nao foi possivel carregar o episodio"};
        // Media3 error codes from the decoding (4xxx), network I/O (2xxx) and parsing (3xxx)
        // ranges.
        int[] codes = {4003, 2001, 3002};
        for (int i = 0; i < 3; i++) {
            PlaybackException error = new PlaybackException("test", null, codes[i]);
            // Calls each player listener directly, so the activity's handler runs without a real
            // failure.
            activity.player.listeners.forEach(listener -> listener.onPlayerError(error));
            assertTrue(message(activity.errorDialog), message(activity.errorDialog).startsWith(expected[i]));
            // Dismissing clears the way for the next dialog.
            activity.errorDialog.dismiss();
        }
        // Watchdog: activity player still idle or buffering 15 s after the start is paused and the error offered.
        PlaybackActivity stuck = play(intent("ep-0006"));
        // stop leaves the player idle, so the watchdog sees no progress after 15 s, pauses, and
        // offers the error.
        stuck.player.stop();
        idleFor(15);
        assertFalse(stuck.player.getPlayWhenReady());
        assertTrue(message(stuck.errorDialog).startsWith("Nao foi possivel carregar o episodio"));
    }

    /** codex_subtitle_tracks deduplicated, labelled and numbered by array index; fonts from the stream's site, at most 32. */
    @Test
    public void subtitleTracksAndFonts() throws Exception {
        String base = "https://streaming.example/media/ep-0002/";
        JSONArray fonts = new JSONArray().put("https://media.example/fonts/Other.ttf");
        // One font on another host, then 40 on the stream's own site.
        for (int i = 0; i < 40; i++) fonts.put(base + "fonts/F" + i + ".ttf");
        JSONArray tracks = new JSONArray()
                .put(track(base + "subs/pt-BR.ass", "pt-BR", "ass", "aa11", 0, 0).put("font_urls", fonts))
                .put(track(base + "subs/pt.ass", "pt-BR", "ass", "aa11", 0, 0))
                .put(track("http://streaming.example/media/ep-0002/subs/en.srt", "en", "srt", "", 0, 0))
                .put(track(base + "subs/en.srt?v=1", "en", "srt", "", 1, 0))
                .put(track(base + "subs/en.srt?v=2", "en", "srt", "", 1, 0))
                .put(track(base + "subs/en.srt?v=3", "en", "srt", "", 0, 1))
                .put(track(base + "subs/und.vtt", "und", "vtt", "", 0, 0))
                .put(track(base + "subs/fr.vtt", "fr", "vtt", "", 0, 0));
        StandInServer.watchPlayer.put("codex_subtitle_tracks", server.Json.parse(tracks.toString()));
        PlaybackActivity activity = play(intent("ep-0002"));
        List<String> seen = new ArrayList<>();
        for (Tracks.Group g : activity.player.getCurrentTracks().getGroups()) {
            if (g.getType() != C.TRACK_TYPE_TEXT) continue;
            Format f = g.getTrackFormat(0);
            seen.add(f.id + "|" + f.label + "|" + f.sampleMimeType + "|" + f.selectionFlags + "|" + f.roleFlags);
        }
        // Ids are 128 plus the array index: index 1 (same language, format and sha256 as index 0),
        // index 2 (plain http) and index 4 (same path and flags as index 3) give no group. forced
        // sets selection flag 2, and hearing_impaired sets role flag 64.
        assertEquals(List.of("128|Portugues (Brasil)|text/x-ssa|0|0", "131|Ingles / Forcada|application/x-subrip|2|0",
                "133|Ingles / CC|application/x-subrip|0|64", "134|Idioma nao informado|text/vtt|0|0",
                "135|" + java.util.Locale.FRENCH.getDisplayName(java.util.Locale.forLanguageTag("pt-BR")) + "|text/vtt|0|0"), seen);
        Set<String> first32 = new HashSet<>();
        for (int i = 0; i < 32; i++) first32.add("F" + i + ".ttf");
        // The 200 ms sleep gives any extra fonts time to arrive, so the exact set check also shows
        // that the other host's font and F32 onwards were not loaded.
        waitFor(() -> activity.subtitleHolder.assHandler.getFonts().size() >= 32);
        Thread.sleep(200);
        assertEquals(first32, activity.subtitleHolder.assHandler.getFonts().keySet());
    }

    static JSONObject track(String url, String language, String format, String sha, int forced, int hearingImpaired) throws Exception {
        // The disposition object carries the forced and hearing_impaired integers.
        return new JSONObject().put("url", url).put("language", language).put("format", format).put("sha256", sha)
                .put("disposition", new JSONObject().put("forced", forced).put("hearing_impaired", hearingImpaired));
    }

    /** A bad id finishes before anything is built. */
    @Test
    public void badIdFinishes() {
        // The slash in the id is what makes it bad.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class).putExtra("episodeId", "ep/0001");
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class, i).setup().get();
        assertTrue(activity.isFinishing());
        // A null rootLayout shows that no layout was built.
        assertNull(activity.rootLayout);
    }
}
