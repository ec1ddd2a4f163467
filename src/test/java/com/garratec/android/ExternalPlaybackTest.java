/*
 * Signs in through PlaybackTest's helpers before each test, then drives ExternalPlaybackActivity,
 * either from its own intent or as handed over by PlaybackActivity. The tests check that a
 * television configuration forwards external episodes to this activity, while phones offer to open
 * the link instead. They check that the WebView's client lets only https navigation on the embed
 * host through, and that a full-screen custom view takes the WebView's place until back navigation
 * unwinds it. Missing, non-https or malformed embeds must end in an error dialog or an immediate
 * finish. open waits on the main looper until one of these outcomes is visible.
 */
package com.garratec.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import server.StandInServer;
import session.SessionStore;

/** External playback of an embed page in a locked-down WebView. */
@RunWith(RobolectricTestRunner.class)
public class ExternalPlaybackTest {
    @Before
    public void signIn() throws Exception {
        device.AndroidKeyStore.install();
        StandInServer.start();
        // The start call must come first so that lastCode has a code for the verify call; the
        // session it returns is what the activities read.
        PlaybackTest.call("POST", "auth/login/start", "{\"email\":\"demo@berry.example\",\"password\":\"berry-demo\"}", null);
        new SessionStore(RuntimeEnvironment.getApplication()).writeSession(PlaybackTest.call("POST", "auth/login/verify",
                "{\"email\":\"demo@berry.example\",\"code\":\"" + StandInServer.lastCode("demo@berry.example") + "\"}", null));
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    static ExternalPlaybackActivity open(Intent intent) throws Exception {
        // Remembers the latest dialog before building, so the wait ends only on a newly shown
        // dialog, a created WebView or a finishing activity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ExternalPlaybackActivity activity = Robolectric.buildActivity(ExternalPlaybackActivity.class, intent).setup().get();
        PlaybackTest.waitFor(() -> activity.webView != null || ShadowAlertDialog.getLatestAlertDialog() != before || activity.isFinishing());
        return activity;
    }

    static Intent intent(String episode) {
        return new Intent(RuntimeEnvironment.getApplication(), ExternalPlaybackActivity.class).putExtra("episodeId", episode);
    }

    static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture and no redirect, the shape of a top-level tap that
        // shouldOverrideUrlLoading receives.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** On TV the player hands an external episode to this screen, which shows the embed with the secure client and back. */
    @Test
    public void tvPlayerOpensTheEmbedInTheSecureWebView() throws Exception {
        // Off TV the player offers the browser instead.
        PlaybackActivity phone = Robolectric.buildActivity(PlaybackActivity.class, PlaybackTest.intent("ep-0007")).setup().get();
        PlaybackTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Reproducao externa", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Accepting the offer starts an intent for the embed URL and finishes the player.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://streaming.example/embed/ep-0007"), shadowOf(phone).getNextStartedActivity().getData());
        assertTrue(phone.isFinishing());
        // With no app to view the link, the player stays and shows its error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PlaybackActivity noViewer = Robolectric.buildActivity(PlaybackActivity.class, PlaybackTest.intent("ep-0007")).setup().get();
        // The wait needs a dialog newer than the offer this player shows first.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        PlaybackTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nao foi possivel reproduzir", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(noViewer.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // With the television qualifier, the player finishes itself and hands the episode to
        // ExternalPlaybackActivity by explicit component.
        RuntimeEnvironment.setQualifiers("+television");
        PlaybackActivity player = Robolectric.buildActivity(PlaybackActivity.class, PlaybackTest.intent("ep-0007")).setup().get();
        PlaybackTest.waitFor(player::isFinishing);
        Intent handed = shadowOf(player).getNextStartedActivity();
        assertEquals(ExternalPlaybackActivity.class.getName(), handed.getComponent().getClassName());
        ExternalPlaybackActivity activity = open(handed);
        assertEquals("https://streaming.example/embed/ep-0007", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof SecureWebViewClient);
        assertFalse(activity.webView.getSettings().getAllowFileAccess());
        // The container's second child is the back button.
        TextView back = (TextView) activity.container.getChildAt(1);
        assertEquals("Voltar", back.getText().toString());
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    /** Off-https or off-host navigation is refused; a full-screen video replaces the WebView until back. */
    @Test
    public void navigationRulesAndFullScreenVideo() throws Exception {
        ExternalPlaybackActivity activity = open(intent("ep-0007"));
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // shouldOverrideUrlLoading returns false to let the WebView load. The host check ignores
        // case, while both the http scheme and another host are blocked.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://STREAMING.example/embed/other")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("http://streaming.example/embed/ep-0007")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://media.example/embed/ep-0007")));
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        AtomicInteger hidden = new AtomicInteger();
        View video = new View(activity);
        // Showing a custom view hides the WebView and appends the video as the container's last
        // child.
        chrome.onShowCustomView(video, hidden::incrementAndGet);
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertSame(video, activity.container.getChildAt(activity.container.getChildCount() - 1));
        // A second custom view arriving while one is up is dismissed at once through its own
        // callback, and the first stays in place.
        chrome.onShowCustomView(new View(activity), hidden::incrementAndGet);
        assertEquals(1, hidden.get());
        assertSame(video, activity.customView);
        // The first back tears down the custom view: it calls the callback, removes the video and
        // restores the WebView. Only the second back finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(-1, activity.container.indexOfChild(video));
        assertEquals(2, hidden.get());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** No external embed, a non-https embed, or a bad id: the error dialog whose button closes, or an immediate finish. */
    @Test
    public void missingOrInsecureEmbedShowsTheErrorAndBadIdFinishes() throws Exception {
        // The server's hook replaces fields of a plain episode's player object.
        for (String embed : new String[] {null, "", "http://streaming.example/embed/ep-0006"}) {
            // For null the hook is left alone, so ep-0006's player has no external embed; the
            // empty and http values are set as the embed URL.
            if (embed != null) StandInServer.watchPlayer.put("externalEmbed", true);
            if (embed != null) StandInServer.watchPlayer.put("externalEmbedUrl", embed);
            ExternalPlaybackActivity activity = open(intent("ep-0006"));
            assertNull(activity.webView);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Player externo indisponível", shadowOf(d).getTitle().toString());
            // The positive button closes the activity once the looper has run.
            assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
        // An id with a slash makes the activity finish during setup, so it is checked right after
        // building rather than through open.
        ExternalPlaybackActivity bad = Robolectric.buildActivity(ExternalPlaybackActivity.class, intent("ep/7")).setup().get();
        assertTrue(bad.isFinishing());
    }
}
