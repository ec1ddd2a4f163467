/*
 * Runs PlaybackActivity with a real player against StandInServer. setUp signs in over HTTP with
 * OkHttp, writes the reply into SessionStore, starts the activity for ep-0001 and waits until
 * getPlaybackState returns 3. Tests click overlay buttons, send keys as down and up pairs, and
 * read dialogs through ShadowDialog, finding rows by text prefix with a depth-first view walk.
 * PipShadow keeps the params of the last picture-in-picture request. The two tests with television
 * qualifiers check how D-pad and back behave on a TV.
 */
package com.garratec.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.ui.PlayerView;
import com.garratec.tv.R;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import server.StandInServer;
import session.SessionStore;
import sheet.SheetDialog;

/** The controls overlay, the episode panel and the playback dialogs on activity playing episode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ControlsTest.PipShadow.class)
public class ControlsTest {
    static final String EPISODE = "ep-0001";
    PlaybackActivity activity;
    PlayerControlsController controls;
    PlayerView playerView;

    /** Records the picture-in-picture request (Robolectric's ShadowActivity keeps only activity flag). */
    @Implements(Activity.class)
    public static class PipShadow extends ShadowActivity {
        /**
         * Static, so it survives between tests; only the picture-in-picture test reads it, after
         * setting it.
         */
        static PictureInPictureParams last;

        @Implementation
        @Override
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            last = params;
            // Calling super keeps isInPictureInPictureMode reporting the mode.
            return super.enterPictureInPictureMode(params);
        }
    }

    static JSONObject post(OkHttpClient client, String path, String json) throws Exception {
        // Paths are relative to the mobile v1 API, for example auth/login/start.
        Request request = new Request.Builder().url("https://app.example/api/mobile/v1/" + path)
                .post(RequestBody.create(json, MediaType.get("application/json"))).build();
        try (Response response = client.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds; the
        // final assertion fails if the condition still does not hold.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        device.AndroidKeyStore.install();
        StandInServer.start();
        OkHttpClient client = new OkHttpClient();
        post(client, "auth/login/start", "{\"email\":\"demo@berry.example\",\"password\":\"berry-demo\"}");
        JSONObject session = post(client, "auth/login/verify", "{\"email\":\"demo@berry.example\",\"code\":\""
                + StandInServer.lastCode("demo@berry.example") + "\"}");
        // The login/verify reply is stored as the session, so the activity starts signed in as the
        // demo user.
        new SessionStore(RuntimeEnvironment.getApplication()).writeSession(session);
        activity = Robolectric.buildActivity(PlaybackActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PlaybackActivity.class).putExtra("episodeId", EPISODE)).setup().get();
        // The player is created and prepared asynchronously, so the test polls rather than
        // checking once.
        waitFor(() -> activity.player != null && activity.player.getPlaybackState() == 3);
        controls = activity.controls;
        playerView = activity.playerView;
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String label(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** The first TextView under root whose text starts with prefix. */
    static TextView find(View root, String prefix) {
        // Pre-order depth-first search that returns the first match, so a parent's text wins over
        // its children's.
        if (root instanceof TextView && label(root).startsWith(prefix)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void texts(View root, List<String> out) {
        // Pre-order collection, so dialog() lists texts in view order from the title down.
        if (!label(root).isEmpty()) out.add(label(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts(((ViewGroup) root).getChildAt(i), out);
        }
    }

    /** The last shown dialog that is still showing. */
    static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back, skipping dismissed ones.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        throw new AssertionError("no dialog showing");
    }

    /** The texts of the dialog on top. */
    static List<String> dialog() {
        List<String> out = new ArrayList<>();
        texts(top().getWindow().getDecorView(), out);
        return out;
    }

    /** Clicks the row of the top dialog whose text starts with prefix, as the D-pad centre key does. */
    static void pick(String prefix) {
        View row = find(top().getWindow().getDecorView(), prefix);
        assertNotNull(prefix, row);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        assertTrue(row.performClick());
        idle();
    }

    void click(int id) {
        assertTrue(playerView.findViewById(id).performClick());
        idle();
    }

    void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    String focusLabel() {
        return ((TextView) playerView.findViewById(R.id.berry_player_focus_label)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void overlayButtonsFocusLabelAndPanelKeys() throws Exception {
        assertEquals("Berry Quest", label(playerView.findViewById(R.id.berry_player_title)));
        // The focus label below the controls shows the name of the focused control.
        assertTrue(playerView.findViewById(R.id.exo_play_pause).isFocused());
        assertEquals("Reproduzir/Pausar", focusLabel());
        playerView.findViewById(R.id.berry_player_audio).requestFocus();
        assertEquals("Audio", focusLabel());
        assertEquals(View.VISIBLE, playerView.findViewById(R.id.berry_player_next).getVisibility());

        click(R.id.exo_play_pause);
        assertFalse(activity.player.getPlayWhenReady());
        activity.player.seekTo(9000);
        click(R.id.berry_player_restart);
        // Restart seeks from 9000 ms back to under one second and resumes play even though it was
        // paused.
        assertTrue(activity.player.getCurrentPosition() < 1000);
        assertTrue(activity.player.getPlayWhenReady());

        // The episode cards' thumbnails come from the artwork host.
        ImageView thumbnail = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) playerView.findViewById(R.id.berry_player_episode_row))
                .getChildAt(0)).getChildAt(0)).getChildAt(0);
        // The thumbnail loads asynchronously, so the test waits for a drawable.
        waitFor(() -> thumbnail.getDrawable() != null);

        // The episodes button raises the panel with the current episode focused; D-pad up lowers it.
        View panel = playerView.findViewById(R.id.berry_player_episode_panel);
        click(R.id.berry_player_episodes);
        assertTrue(controls.episodePanelOpen);
        // A translationY of 0 means the panel is fully raised, and the transport row is hidden
        // while it is up.
        assertEquals(0f, panel.getTranslationY(), 0f);
        assertEquals(View.GONE, playerView.findViewById(R.id.berry_player_transport).getVisibility());
        assertEquals("T1 Ep.1: Departure", String.valueOf(playerView.findFocus().getContentDescription()));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(controls.episodePanelOpen);
        assertTrue(panel.getTranslationY() > 0);
        assertEquals(View.VISIBLE, playerView.findViewById(R.id.berry_player_transport).getVisibility());
        // Lowering the panel returns focus to the restart button.
        assertTrue(playerView.findViewById(R.id.berry_player_restart).isFocused());
        assertEquals("Reiniciar", focusLabel());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(controls.episodePanelOpen);
        assertEquals("T1 Ep.1: Departure", String.valueOf(playerView.findFocus().getContentDescription()));
        // On activity TV, back first lowers the panel.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(controls.episodePanelOpen);
        // Back lowered only the panel; the controls stay shown.
        assertTrue(playerView.isControllerFullyVisible());

        click(R.id.berry_player_audio);
        assertEquals("Opcoes de audio", dialog().get(0));
        top().dismiss();
        click(R.id.berry_player_subtitles);
        assertEquals("Legendas e legendas ocultas", dialog().get(0));
        top().dismiss();
        click(R.id.berry_player_settings);
        assertEquals(List.of("Reproducao", "Qualidade", "Velocidade", "Proporcao", "Voltar"), dialog());
        top().dismiss();

        click(R.id.berry_player_next);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Next starts ep-0002 in a new activity and finishes this one.
        assertEquals("ep-0002", next.getStringExtra("episodeId"));
        assertTrue(activity.isFinishing());
    }

    /** On activity TV, back hides the shown controls, then leaves playback. */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void backHidesTheControlsThenLeaves() throws Exception {
        assertTrue(playerView.isControllerFullyVisible());
        key(KeyEvent.KEYCODE_BACK);
        // The first back only hides the controls; the second one leaves.
        assertFalse(playerView.isControllerFullyVisible());
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    boolean overridden(int type) {
        return activity.player.getTrackSelectionParameters().overrides.values().stream().anyMatch(o -> o.getType() == type);
    }

    /** Pages of 20 with back and forward buttons, the current episode marked; only other available episodes restart. */
    @Test
    public void episodePanelPagesAndPicks() throws Exception {
        JSONArray episodes = new JSONArray();
        // 45 episodes, all available except 30; ep-0023 is marked current below.
        for (int n = 1; n <= 45; n++) {
            episodes.put(new JSONObject().put("id", String.format("ep-%04d", n)).put("season", 1).put("number", n)
                    .put("title", "Title " + n).put("available", n != 30));
        }
        LinearLayout row = playerView.findViewById(R.id.berry_player_episode_row);
        // Without series data the row is built empty.
        controls.series = null;
        // With null series, buildEpisodeList builds nothing.
        controls.buildEpisodeList(0);
        assertEquals(0, row.getChildCount());
        controls.series = new JSONObject().put("episode", new JSONObject().put("id", "ep-0023")).put("seasonEpisodes", episodes);
        controls.buildEpisodeList(0);
        idle();
        // The first page shows 20 cards plus a more button, 21 children. Page two adds a back
        // button, giving 22 (episodes 21–40), and page three holds the back button plus episodes
        // 41–45, giving 6.
        assertEquals(21, row.getChildCount());
        assertEquals("Mais episodios", label(row.getChildAt(20)));
        row.getChildAt(20).performClick();
        idle();
        assertEquals(22, row.getChildCount());
        assertEquals("Anteriores", label(row.getChildAt(0)));
        assertEquals("Mais episodios", label(row.getChildAt(21)));
        assertTrue(controls.episodePanelOpen);
        View current = playerView.findFocus();
        assertEquals("T1 Ep.23: Title 23", String.valueOf(current.getContentDescription()));
        List<String> marked = new ArrayList<>();
        texts(row, marked);
        assertEquals(1, marked.stream().filter("Reproduzindo agora"::equals).count());
        // The marker text comes right before the current card's label.
        assertEquals(marked.indexOf("Reproduzindo agora") + 1, marked.indexOf("T1 Ep.23"));
        assertTrue(marked.contains("T1 Ep.30 - Em breve"));
        row.getChildAt(21).performClick();
        idle();
        assertEquals(6, row.getChildCount());
        assertEquals("Anteriores", label(row.getChildAt(0)));
        row.getChildAt(0).performClick();
        idle();
        assertEquals(22, row.getChildCount());

        // The unavailable episode does nothing; the current one lowers the panel.
        View unavailable = ((ViewGroup) row.getChildAt(10)).getChildAt(0);
        assertEquals("T1 Ep.30: Title 30", String.valueOf(unavailable.getContentDescription()));
        unavailable.performClick();
        assertTrue(controls.episodePanelOpen);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Focus is on the current episode's card; clicking it only lowers the panel.
        playerView.findFocus().performClick();
        assertFalse(controls.episodePanelOpen);
        // Another available episode restarts the player activity with it.
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ep-0021", started.getStringExtra("episodeId"));
        // The anime id is passed on as tvAnimeId with the picked episode.
        assertEquals("a1", started.getStringExtra("tvAnimeId"));
        assertTrue(activity.isFinishing());
    }

    /** A profile switched since the episode started: picking an episode closes instead of restarting. */
    @Test
    public void episodePickAfterProfileChangeFinishes() throws Exception {
        SessionStore store = new SessionStore(activity);
        // The stored active profile now differs from the one this playback started with, so
        // picking episode 2 finishes without starting anything.
        store.writeSession(store.readSession().put("activeProfileId", "p2"));
        View card = ((ViewGroup) ((ViewGroup) playerView.findViewById(R.id.berry_player_episode_row)).getChildAt(1)).getChildAt(0);
        assertEquals("T1 Ep.2: Crosswind", String.valueOf(card.getContentDescription()));
        card.performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void audioAndQualityListsApplyThePick() throws Exception {
        click(R.id.berry_player_audio);
        assertEquals(List.of("Opcoes de audio", "Idiomas", "Japonês  ▴"), dialog());
        pick("Japon");
        assertEquals(List.of("Idiomas do audio", "Automático", "Japonês · Stereo  ✓", "Voltar"), dialog());
        // The first pick opens the language list; the second picks Japanese and sets an audio
        // override. Picking Japanese again and then Automático clears the override without
        // disabling audio.
        pick("Japon");
        assertTrue(overridden(C.TRACK_TYPE_AUDIO));
        pick("Japon");
        pick("Autom");
        assertFalse(overridden(C.TRACK_TYPE_AUDIO));
        assertFalse(activity.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
        top().dismiss();
        idle();
        // After the dialog closes, the controller timeout is back at 6500 ms.
        assertEquals(6500, playerView.getControllerShowTimeoutMs());

        click(R.id.berry_player_settings);
        pick("Qualidade");
        assertEquals(List.of("Qualidade", "Automático", "720p  ✓", "Voltar"), dialog());
        pick("720p");
        assertTrue(overridden(C.TRACK_TYPE_VIDEO));
    }

    /** Size and style are stored for the profile and applied; both are locked while an ASS track is shown. */
    @Test
    public void subtitleTrackSizeAndStyle() throws Exception {
        click(R.id.berry_player_subtitles);
        assertEquals(List.of("Legendas e legendas ocultas", "Idiomas", "Portugues (Brasil)  ▴", "Tamanhos", "M  ▴",
                "Estilos", "Original  ▴", "Estilo original da faixa ASS / bitmap"), dialog());
        TextView size = find(top().getWindow().getDecorView(), "M  ");
        TextView style = find(top().getWindow().getDecorView(), "Original");
        // With the starting Portuguese track, both the size and style rows are disabled.
        assertFalse(size.isEnabled() || style.isEnabled());
        pick("Portug");
        assertEquals(List.of("Idiomas das legendas", "Desligadas", "Portugues (Brasil)  ✓", "Inglês · Forçada", "Voltar"), dialog());
        pick("Ingl");
        assertTrue(overridden(C.TRACK_TYPE_TEXT));
        assertEquals("Inglês  ▴", label(find(top().getWindow().getDecorView(), "Ingl")));
        // Picking the English track enables both rows at full alpha.
        assertTrue(size.isEnabled() && style.isEnabled());
        assertEquals(1f, size.getAlpha(), 0f);

        size.performClick();
        idle();
        assertEquals(List.of("Tamanhos", "XP", "P", "M  ✓", "G", "XG", "Voltar"), dialog());
        pick("G");
        SharedPreferences prefs = activity.getSharedPreferences("tv-subtitles-p1", 0);
        // Sizes run XP, P, M, G, XG from index 0, so G is stored as 3 in the profile's own
        // tv-subtitles-p1 file and shows as fractional size 0.066.
        assertEquals(3, prefs.getInt("size", -1));
        assertEquals("G  ▴", label(size));
        assertEquals(0.066f, playerView.getSubtitleView().getFractionalTextSize(), 0f);
        style.performClick();
        idle();
        assertEquals("Original  ✓", dialog().get(1));
        pick("Estilo 3");
        assertEquals(3, prefs.getInt("style", -1));
        assertEquals(Color.YELLOW, playerView.getSubtitleView().getStyle().foregroundColor);
        // Style 3 gives a yellow foreground and turns off embedded styles.
        assertFalse(playerView.getSubtitleView().getApplyEmbeddedStyles());
        // Nothing was written to the other profile's preferences.
        assertEquals(-1, activity.getSharedPreferences("tv-subtitles-p2", 0).getInt("size", -1));

        pick("Ingl");
        pick("Desligadas");
        // Desligadas disables the text track type rather than choosing a track.
        assertTrue(activity.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        pick("Desativadas");
        assertEquals("Desligadas  ✓", dialog().get(1));
        // The profile's next player starts with the stored size and style.
        PlaybackActivity next = Robolectric.buildActivity(PlaybackActivity.class, activity.getIntent()).setup().get();
        waitFor(() -> next.controls != null);
        assertEquals(0.066f, next.playerView.getSubtitleView().getFractionalTextSize(), 0f);
        assertEquals(Color.YELLOW, next.playerView.getSubtitleView().getStyle().foregroundColor);
    }

    @Test
    public void speedAndAspectPickAndShowTheCurrentValue() throws Exception {
        click(R.id.berry_player_settings);
        pick("Velocidade");
        assertEquals(List.of("Velocidade", "0.75x", "1.0x  ✓", "1.25x", "1.5x", "2.0x", "Voltar"), dialog());
        pick("1.5x");
        assertEquals(1.5f, activity.player.getPlaybackParameters().speed, 0f);
        click(R.id.berry_player_settings);
        pick("Velocidade");
        assertTrue(dialog().contains("1.5x  ✓"));
        top().dismiss();

        click(R.id.berry_player_settings);
        pick("Proporcao");
        assertEquals(List.of("Proporcao", "Original  ✓", "Preencher", "Zoom", "Voltar"), dialog());
        pick("Zoom");
        // Zoom gives resize mode 4, and Preencher gives 3 further down.
        assertEquals(4, playerView.getResizeMode());
        click(R.id.berry_player_settings);
        pick("Proporcao");
        assertTrue(dialog().contains("Zoom  ✓"));
    }

    /** The playback sheet (the menu key) and its rows, down to picture-in-picture at 16:9. */
    @Test
    public void playbackSheetRowsAndPictureInPicture() throws Exception {
        // Declares the picture-in-picture feature so the sheet offers the floating-window row.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        View close = playerView.findViewById(R.id.berry_player_close);
        key(KeyEvent.KEYCODE_MENU);
        SheetDialog sheet = (SheetDialog) top();
        assertEquals(3, sheet.behavior.getState());
        assertTrue(dialog().containsAll(List.of("Reproducao", "Qualidade", "Velocidade", "1.0x", "Proporcao", "Janela flutuante")));
        pick("Velocidade");
        // Picking a sheet row closes the sheet before the speed list opens.
        assertFalse(sheet.isShowing());
        pick("2.0x");
        assertEquals(2f, activity.player.getPlaybackParameters().speed, 0f);
        assertNull(activity.dpConverter.store);
        key(KeyEvent.KEYCODE_MENU);
        pick("Proporcao");
        pick("Preencher");
        assertEquals(3, playerView.getResizeMode());
        key(KeyEvent.KEYCODE_MENU);
        pick("Qualidade");
        assertEquals("Qualidade", dialog().get(0));
        top().dismiss();
        key(KeyEvent.KEYCODE_MENU);
        pick("Janela flutuante");
        // The request asks for a 16:9 aspect ratio.
        assertEquals(new Rational(16, 9), PipShadow.last.getAspectRatio());
        assertTrue(activity.isInPictureInPictureMode());

        close.performClick();
        // The close button finishes the activity even in picture-in-picture mode.
        assertTrue(activity.isFinishing());
    }
}
