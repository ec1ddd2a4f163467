/*
 * Tests bridge ops that need no server: preferences, play, exit, the 429 busy reply, dropped
 * messages and the back key. The RecordingWebView shadow collects the scripts the shell evaluates
 * on the page, in a static list that setUp clears before each test. post sends a raw message on
 * the BerryHost channel from ShellHarness.ORIGIN and returns the newest reply, or null if there is
 * none. harness.request is used where a reply to a specific message is needed.
 */
package com.garratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Bridge ops that need no server: preferences, play, exit, the busy reply, dropped messages, back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BridgeTest {
    private ShellHarness harness;

    @Before
    public void setUp() {
        // The list is static and would otherwise carry scripts over from earlier tests.
        RecordingWebView.scripts.clear();
        harness = new ShellHarness();
    }

    private JSONObject post(String json) throws Exception {
        // The message goes out with the true flag; the same message sent with false is dropped in
        // dropsMessagesOutsideTheRules.
        harness.page.postMessage("BerryHost", ShellHarness.ORIGIN, true, json);
        // Returns the newest reply, which may belong to an earlier message if this one got no
        // answer.
        return harness.page.replies.isEmpty() ? null
                : new JSONObject(harness.page.replies.get(harness.page.replies.size() - 1));
    }

    @Test
    public void preferencesStoreOnlyTheThreeBooleans() throws Exception {
        JSONObject reply = harness.request("{\"id\":\"p1\",\"op\":\"preferences\",\"body\":"
                + "{\"reducedMotion\":true,\"highContrast\":\"true\",\"largeText\":1,\"theme\":true}}");
        JSONObject data = reply.getJSONObject("data");
        assertTrue(reply.getBoolean("ok"));
        assertTrue(data.getBoolean("reducedMotion"));
        assertFalse(data.getBoolean("highContrast"));
        assertFalse(data.getBoolean("largeText"));
        assertEquals(3, data.length());
        SharedPreferences stored = harness.shell.getSharedPreferences("tv-interface", 0);
        // All three values share one entry in tv-interface.
        assertEquals(1, stored.getAll().size());

        // A read (no body) and the device op both give back what was stored; false overwrites true.
        harness.request("{\"id\":\"p2\",\"op\":\"preferences\",\"body\":{\"largeText\":true}}");
        data = harness.request("{\"id\":\"p3\",\"op\":\"preferences\"}").getJSONObject("data");
        assertTrue(data.getBoolean("reducedMotion") && data.getBoolean("largeText"));
        // An explicit false replaces a stored true.
        harness.request("{\"id\":\"p4\",\"op\":\"preferences\",\"body\":{\"reducedMotion\":false}}");
        JSONObject device = harness.request("{\"id\":\"p5\",\"op\":\"device\"}").getJSONObject("data");
        assertFalse(device.getJSONObject("preferences").getBoolean("reducedMotion"));
        assertTrue(device.getJSONObject("preferences").getBoolean("largeText"));

        // An unknown op is refused as a bad request.
        JSONObject unknown = harness.request("{\"id\":\"p6\",\"op\":\"nope\"}");
        assertFalse(unknown.getBoolean("ok"));
        assertEquals(400, unknown.getJSONObject("error").getInt("status"));
    }

    @Test
    public void playStartsPlaybackAndTheReturnIsAnnounced() throws Exception {
        JSONObject reply = post("{\"id\":\"pl1\",\"op\":\"play\",\"episodeId\":\"ep-0001\",\"animeId\":\"a1\",\"restart\":true}");
        assertEquals("pl1", reply.getString("id"));
        assertTrue(reply.getJSONObject("data").getBoolean("started"));
        Intent started = shadowOf(harness.shell).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ep-0001", started.getStringExtra("episodeId"));
        // animeId is passed on as the tvAnimeId extra and restart as tvRestart.
        assertEquals("a1", started.getStringExtra("tvAnimeId"));
        assertTrue(started.getBooleanExtra("tvRestart", false));
        assertEquals("a1", harness.shell.getSharedPreferences("tv-playback", 0).getString("lastAnimeId", null));

        // Back from the player: the page hears playerReturned once.
        harness.controller.pause().resume();
        harness.controller.pause().resume();
        assertEquals(1, RecordingWebView.scripts.stream()
                .filter("window.BerryTV&&window.BerryTV.event(\"playerReturned\",{})"::equals).count());

        // Ids outside the rules start nothing and get no reply.
        post("{\"id\":\"pl2\",\"op\":\"play\",\"episodeId\":\"e1\",\"animeId\":\"a1\"}");
        post("{\"id\":\"pl3\",\"op\":\"play\",\"episodeId\":\"ep-0001\",\"animeId\":\"a/1\"}");
        assertNull(shadowOf(harness.shell).getNextStartedActivity());
        // Only the pl1 reply exists; the refused plays were not answered.
        assertEquals(1, harness.page.replies.size());
    }

    @Test
    public void fullExecutorAnswers429AndExitFinishes() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // 34 tasks that block on the latch fill the executor, so the next message is rejected and
        // the shell answers 429 itself with the request id.
        for (int i = 0; i < 34; i++) {
            harness.shell.executor.execute(() -> {
                try {
                    latch.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        JSONObject busy = post("{\"id\":\"b1\",\"op\":\"device\"}");
        assertEquals("b1", busy.getString("id"));
        assertFalse(busy.getBoolean("ok"));
        assertEquals(429, busy.getJSONObject("error").getInt("status"));
        // Releases the blocked tasks.
        latch.countDown();

        assertFalse(harness.shell.isFinishing());
        post("{\"id\":\"x1\",\"op\":\"exit\"}");
        assertTrue(harness.shell.isFinishing());
        // exit finishes the activity without a reply, so only the busy reply exists.
        assertEquals(1, harness.page.replies.size());
    }

    @Test
    public void dropsMessagesOutsideTheRules() throws Exception {
        String device = "{\"id\":\"d1\",\"op\":\"device\"}";
        // Each origin differs from the allowed one in host, scheme, port or user info, and each is
        // dropped.
        for (String origin : new String[] {"https://evil.example", "http://appassets.androidplatform.net",
                "https://appassets.androidplatform.net:8443", "https://user@appassets.androidplatform.net"}) {
            harness.page.postMessage("BerryHost", origin, true, device);
        }
        harness.page.postMessage("BerryHost", ShellHarness.ORIGIN, false, device);
        // Over 65536 characters, this message is dropped for its size alone.
        String big = "{\"id\":\"d2\",\"op\":\"preferences\",\"body\":{\"pad\":\"" + "x".repeat(65536) + "\"}}";
        // Dropped: a missing id, an empty id, an id with a space, a 65-character id, text that is
        // not JSON, and the oversized message.
        for (String bad : new String[] {"{\"op\":\"device\"}", "{\"id\":\"\",\"op\":\"device\"}",
                "{\"id\":\"a b\",\"op\":\"device\"}", "{\"id\":\"" + "a".repeat(65) + "\",\"op\":\"device\"}",
                "not json", big}) {
            post(bad);
        }
        // A good message still gets through, and it is the only one answered.
        assertEquals("ok", harness.request("{\"id\":\"ok\",\"op\":\"device\"}").getString("id"));
        // Waits for the executor to drain, then sleeps and idles the main looper so any late reply
        // would have arrived before counting.
        while (harness.shell.executor.getActiveCount() > 0 || !harness.shell.executor.getQueue().isEmpty()) {
            Thread.sleep(5);
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, harness.page.replies.size());
        // One completed task proves the dropped messages never reached the executor.
        assertEquals(1, harness.shell.executor.getCompletedTaskCount());
    }

    @Test
    public void backGoesToThePageOrFinishesWithoutIt() {
        harness.shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        harness.shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // With the page ready, back is forwarded to it as a back event instead of finishing.
        assertTrue(RecordingWebView.scripts.contains("window.BerryTV&&window.BerryTV.event(\"back\",{})"));
        assertFalse(harness.shell.isFinishing());

        // With ready false there is no page to handle back, so back finishes the activity.
        harness.shell.ready = false;
        harness.shell.onBackPressed();
        assertTrue(harness.shell.isFinishing());
    }
}
