/*
 * Plays an episode full-screen on a black FrameLayout. onCreate checks the episodeId extra and, if
 * it is valid, registers a back callback and hands the id to an ExternalEmbedTask on a single
 * background thread; otherwise it finishes at once. The webView, customView and customViewCallback
 * fields are shared state. exitCustomView undoes a full-screen custom view, and the lifecycle
 * methods pass pause and resume on to the WebView and tear it down on destroy.
 */
package com.garratec.android;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExternalPlaybackActivity extends AppCompatActivity {
    public static final int INITIAL_STATE = 0;
    public WebView webView;
    public FrameLayout container;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        PlayerUtils.configureWindowInsets(getWindow());
        this.container = new FrameLayout(this);
        // -16777216 is 0xFF000000, opaque black.
        this.container.setBackgroundColor(-16777216);
        setContentView(this.container);
        String stringExtra = getIntent().getStringExtra("episodeId");
        // Only plain episode ids are accepted
        if (stringExtra != null && stringExtra.matches("[A-Za-z0-9_-]{4,100}")) {
            getOnBackPressedDispatcher().addCallback(this, new BackCallback(this, 1));
            this.executor.execute(new ExternalEmbedTask(this, stringExtra, 0));
            return;
        }
        finish();
    }

    /**
     * Does nothing when no custom view is showing. Otherwise it removes the view before making the
     * WebView visible again (0 is View.VISIBLE), tells the callback the view was hidden, and
     * clears the callback so it is notified only once.
     */
    public final void exitCustomView() {
        View view = this.customView;
        if (view == null) {
            return;
        }
        this.container.removeView(view);
        this.customView = null;
        WebView webView = this.webView;
        if (webView != null) {
            webView.setVisibility(0);
        }
        if (this.customViewCallback != null) {
            this.customViewCallback.onCustomViewHidden();
        }
        this.customViewCallback = null;
    }

    @Override
    public final void onPause() {
        super.onPause();
        WebView webView = this.webView;
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        WebView webView = this.webView;
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public final void onDestroy() {
        // The custom view is dismissed first so its callback runs before the WebView is destroyed;
        // the WebView is detached from the container before destroy() and nulled.
        exitCustomView();
        if (this.webView != null) {
            this.container.removeView(this.webView);
            this.webView.destroy();
            this.webView = null;
        }
        // shutdown lets a queued or running embed task finish but accepts no new tasks.
        this.executor.shutdown();
        super.onDestroy();
    }
}
