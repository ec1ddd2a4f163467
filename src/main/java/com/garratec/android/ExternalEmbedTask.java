/*
 * Opens an episode in an embedded web player in two stages, selected by `kind`. Kind 0 fetches the
 * `watch/<target>` record through ApiClient and checks its `player` object. If that object allows
 * an external embed with an https URL, it posts a kind-1 task carrying that URL to the UI thread;
 * any failure posts ExternalErrorTask kind 0 instead. Any other kind builds a restricted WebView
 * that fills the activity's container, overlays a "Voltar" button that finishes the activity, and
 * loads `target`.
 */
package com.garratec.android;

import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import app.tv.web.ShellAdapter;

public final class ExternalEmbedTask implements Runnable {
    public final int kind;
    public final ExternalPlaybackActivity activity;
    public final String target;

    public ExternalEmbedTask(ExternalPlaybackActivity activity, String target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void run() {
        int kind = this.kind;
        String target = this.target;
        ExternalPlaybackActivity activity = this.activity;
        switch (kind) {
            case 0:
                int state = ExternalPlaybackActivity.INITIAL_STATE;
                try {
                    ApiClient apiClient = new ApiClient(activity);
                    StringBuilder sb = new StringBuilder("watch/");
                    String encoded;
                    try {
                        // Encoding keeps characters in the id from changing the path; for example
                        // "a b/c" becomes "a+b%2Fc".
                        encoded = URLEncoder.encode(target, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                    JSONObject player = apiClient.request("GET", sb.append(encoded).toString(), null, true).optJSONObject("player");
                    String embedUrl = PlayerUtils.getJsonString("externalEmbedUrl", player);
                    // A missing player object, a false `externalEmbed` flag or a non-https URL all
                    // reach the error path through the exception below.
                    if (player != null && player.optBoolean("externalEmbed") && PlayerUtils.isHttpsUrl(embedUrl)) {
                        // The WebView must be created on the UI thread, so building it is handed
                        // to a second task with the verified URL as its target.
                        activity.runOnUiThread(new ExternalEmbedTask(activity, embedUrl, 1));
                        break;
                    } else {
                        throw new IllegalArgumentException();
                    }
                } catch (Exception e2) {
                    // Network, JSON and validation failures all end in the same error dialog.
                    activity.runOnUiThread(new ExternalErrorTask(activity, 0));
                    break;
                }
            default:
                int state2 = ExternalPlaybackActivity.INITIAL_STATE;
                // The fetch can finish after the user has left, so nothing is built on a destroyed
                // activity.
                if (!activity.isDestroyed()) {
                    activity.webView = new WebView(activity);
                    // -16777216 is 0xFF000000, opaque black, so no white flash shows before the
                    // page paints.
                    activity.webView.setBackgroundColor(-16777216);
                    WebSettings settings = activity.webView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    // File and content URLs are refused, and mixed content mode 1
                    // (MIXED_CONTENT_NEVER_ALLOW) blocks http resources inside the https page.
                    settings.setAllowFileAccess(false);
                    settings.setAllowContentAccess(false);
                    settings.setMixedContentMode(1);
                    settings.setSupportMultipleWindows(false);
                    settings.setJavaScriptCanOpenWindowsAutomatically(false);
                    // Popups and automatic window opening are disabled, and media waits for a user
                    // gesture before playing.
                    settings.setMediaPlaybackRequiresUserGesture(true);
                    settings.setSafeBrowsingEnabled(true);
                    settings.setLoadWithOverviewMode(true);
                    settings.setUseWideViewPort(true);
                    // Third-party cookies are refused for this WebView only.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(activity.webView, false);
                    activity.webView.setWebViewClient(new SecureWebViewClient(target));
                    activity.webView.setWebChromeClient(new FullscreenChromeClient(activity));
                    activity.container.addView(activity.webView, new FrameLayout.LayoutParams(-1, -1));
                    // The back button runs ExternalErrorTask kind 1, which just finishes the
                    // activity.
                    ShellAdapter shellAdapter = new ShellAdapter(18, activity);
                    TextView button = shellAdapter.createButton("Voltar", new ExternalErrorTask(activity, 1));
                    // The button wraps its content in width (-2) and is 44 dp tall; 8388661 is
                    // Gravity.TOP | Gravity.END (48 + 8388613), placing it in the top end corner.
                    ViewGroup.MarginLayoutParams layoutParams = new FrameLayout.LayoutParams(-2, shellAdapter.dpToPx(44), 8388661);
                    layoutParams.setMargins(shellAdapter.dpToPx(24), shellAdapter.dpToPx(14), shellAdapter.dpToPx(24), 0);
                    activity.container.addView(button, layoutParams);
                    // Loading starts only after the WebView and button are attached; focus goes to
                    // the WebView so remote keys reach the page.
                    activity.webView.loadUrl(target);
                    activity.webView.requestFocus();
                    break;
                }
                break;
        }
    }
}
