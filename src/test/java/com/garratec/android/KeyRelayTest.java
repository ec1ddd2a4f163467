/*
 * Each test presses keys on the shell built by ShellHarness, advances the main looper, and reads
 * back the key scripts that RecordingWebView captured. A test calls answer to play the page's
 * callback and let the next key go out. The static script and callback lists are shared by all
 * tests, so each test clears them first. The shell's keyEventQueue pool is inspected directly to
 * see what is waiting.
 */
package com.garratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** D-pad keys reach the page one at a time, in order, throttled, and are never replayed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class KeyRelayTest {
    private ShellHarness harness;

    @Before
    public void start() {
        // The lists are static and outlive a test; without clearing them, keys() and answer would
        // count scripts from earlier tests.
        RecordingWebView.scripts.clear();
        RecordingWebView.callbacks.clear();
        harness = new ShellHarness();
    }

    /**
     * Down and event time are both set age ms in the past, so age 200 gives an event 200 ms old
     * when dispatched; the result is whether the shell consumed it.
     */
    private boolean press(int keyCode, int repeat, long age) {
        long time = SystemClock.uptimeMillis() - age;
        return harness.shell.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, repeat));
    }

    /** Runs the next animation frames (the queue drains on one). */
    private static void frames(long millis) {
        // Moves the looper clock forward and runs every task that falls due, so the shell's frame
        // callbacks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The page answers the n-th key it was given (-1: the last one). */
    private static void answer(int n) {
        // k counts only key scripts, and i indexes both lists because RecordingWebView appends a
        // script and its callback together; with scripts [suspend, key down, key up] and n = 1, k
        // reaches 1 at i = 2 and callback 2 gets "true".
        for (int i = 0, k = -1; i < RecordingWebView.scripts.size(); i++) {
            if (RecordingWebView.scripts.get(i).contains(".key(") && ++k == (n < 0 ? keys().size() - 1 : n)) {
                RecordingWebView.callbacks.get(i).onReceiveValue("true");
            }
        }
    }

    private static List<String> keys() {
        // Removing the call prefix and every ')' leaves only the arguments, such as "down",false.
        return RecordingWebView.scripts.stream().filter(s -> s.contains(".key("))
                .map(s -> s.replace("window.BerryTV&&window.BerryTV.key(", "").replace(")", ""))
                .collect(Collectors.toList());
    }

    private TokenFlag last() {
        // The test reads the tail entry's token and enabled fields.
        return (TokenFlag) harness.shell.keyEventQueue.pool.peekLast();
    }

    private int queued() {
        return harness.shell.keyEventQueue.pool.size();
    }

    @Test
    public void keysReachThePageInOrderOneAtATime() {
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN, 0, 0));
        press(KeyEvent.KEYCODE_DPAD_UP, 0, 0);
        press(KeyEvent.KEYCODE_DPAD_CENTER, 0, 0);
        long t = SystemClock.uptimeMillis();
        // The key-up is consumed but adds no script, as the lists below show.
        assertTrue(harness.shell.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0)));
        frames(50);
        // Only the first press is sent until the page answers; each answer(-1) releases exactly
        // one more.
        assertEquals(List.of("\"down\",false"), keys());
        answer(-1);
        frames(50);
        assertEquals(List.of("\"down\",false", "\"up\",false"), keys());
        answer(-1);
        frames(50);
        answer(-1);
        frames(50);
        assertEquals(List.of("\"down\",false", "\"up\",false", "\"enter\",false"), keys());
    }

    @Test
    public void repeatsAreThrottledStaleOnesDroppedAndTheQueueBounded() {
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0);
        frames(100);                                       // "right" is sent; the page has not answered
        assertEquals(1, keys().size());
        press(KeyEvent.KEYCODE_DPAD_DOWN, 1, 0);
        press(KeyEvent.KEYCODE_DPAD_LEFT, 2, 0);           // within 80 ms of the last: throttled
        assertEquals("down", last().token);
        frames(100);
        press(KeyEvent.KEYCODE_DPAD_UP, 3, 0);             // a newer repeat replaces the queued one
        assertEquals(1, queued());
        assertEquals("up", last().token);
        frames(100);
        press(KeyEvent.KEYCODE_DPAD_LEFT, 4, 200);         // older than 180 ms: dropped
        assertEquals("up", last().token);
        press(KeyEvent.KEYCODE_DPAD_DOWN, 0, 0);           // a plain press removes queued repeats
        assertEquals(1, queued());
        // After the plain press, the one remaining entry reports enabled false.
        assertEquals(false, last().enabled);
        for (int i = 0; i < 20; i++) {
            assertTrue(press(KeyEvent.KEYCODE_DPAD_LEFT, 0, 0));
        }
        // Twenty accepted presses leave only 16 queued.
        assertEquals(16, queued());
        // Nothing past "right" is sent, because the page never answered it.
        assertEquals(1, keys().size());
    }

    @Test
    public void nothingIsReplayedAfterPauseOrANewPage() {
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0);
        frames(50);
        press(KeyEvent.KEYCODE_DPAD_DOWN, 0, 0);
        harness.controller.pause();
        // Pausing evaluates the page's suspend call.
        assertTrue(RecordingWebView.scripts.contains("window.BerryTV&&window.BerryTV.suspend()"));
        assertTrue(press(KeyEvent.KEYCODE_DPAD_UP, 0, 0));  // swallowed while paused
        harness.controller.resume();
        frames(100);
        // The "down" queued before the pause is not sent after resume.
        assertEquals(List.of("\"right\",false"), keys());
        press(KeyEvent.KEYCODE_DPAD_LEFT, 0, 0);
        frames(50);
        press(KeyEvent.KEYCODE_DPAD_UP, 0, 0);
        // Only "left" is awaiting an answer, so the answer to key 0 releases nothing.
        answer(0);                                          // the late answer to "right" does not release "up"
        frames(100);
        assertEquals(List.of("\"right\",false", "\"left\",false"), keys());

        WebViewClient client = shadowOf(harness.shell.webView).getWebViewClient();
        // A new page start and finish discards "up", which was queued for the old page.
        client.onPageStarted(harness.shell.webView, ShellHarness.PAGE, null);
        client.onPageFinished(harness.shell.webView, ShellHarness.PAGE);
        frames(100);                                        // "up" was for the old page
        press(KeyEvent.KEYCODE_DPAD_DOWN, 0, 0);            // the new page gets keys at once
        frames(50);
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0);
        // Key 1 ("left") belonged to the old page, so its answer does not release "right".
        answer(1);                                          // the old page's late answer
        frames(100);
        assertEquals(List.of("\"right\",false", "\"left\",false", "\"down\",false"), keys());
    }
}
