package com.garratec.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import androidx.media3.common.Tracks;
import java.util.function.BooleanSupplier;
import okhttp3.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import server.StandInServer;
import session.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    PlaybackActivity a;

    static JSONObject post(OkHttpClient c, String path, String json, String token) throws Exception {
        Request.Builder b = new Request.Builder().url("https://app.example/api/mobile/v1/" + path)
                .post(RequestBody.create(json, MediaType.get("application/json")));
        if (token != null) b.header("Authorization", "Bearer " + token);
        try (Response r = c.newCall(b.build()).execute()) { return new JSONObject(r.body().string()); }
    }

    static void waitFor(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(c.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        device.AndroidKeyStore.install();
        StandInServer.start();
        OkHttpClient c = new OkHttpClient();
        post(c, "auth/login/start", "{\"email\":\"demo@berry.example\",\"password\":\"berry-demo\"}", null);
        JSONObject s = post(c, "auth/login/verify", "{\"email\":\"demo@berry.example\",\"code\":\"" + StandInServer.lastCode("demo@berry.example") + "\"}", null);
        System.out.println("session " + s);
        new SessionStore(RuntimeEnvironment.getApplication()).writeSession(s);
        a = Robolectric.buildActivity(PlaybackActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
                .putExtra("episodeId", "ep-0001")).setup().get();
        waitFor(() -> a.player != null && a.player.getPlaybackState() == 3 || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @After
    public void tearDown() { StandInServer.stop(); }

    @Test
    public void scratch() throws Exception {
        for (Tracks.Group g : a.player.getCurrentTracks().getGroups())
            for (int i = 0; i < g.length; i++) System.out.println(g.getType() + " " + g.getTrackFormat(i) + " sel=" + g.isTrackSelected(i));
        System.out.println("series " + a.drmSession.series);
    }
}
