/*
 * Refuses every web permission request and moves a page's fullscreen video into the activity's
 * container, hiding the WebView while it is shown; hiding is delegated to exitCustomView.
 */
package com.garratec.android;

import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public final class FullscreenChromeClient extends WebChromeClient {
    public final ExternalPlaybackActivity activity;

    public FullscreenChromeClient(ExternalPlaybackActivity activity) { this.activity = activity; }

    @Override public final void onPermissionRequest(PermissionRequest request) { request.deny(); }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is kept; a second request is told at once that it was hidden.
        if (activity.customView != null) { callback.onCustomViewHidden(); return; }
        activity.customView = view;
        activity.customViewCallback = callback;
        activity.webView.setVisibility(View.GONE);
        // -1 is MATCH_PARENT for both sides, so the video fills the container.
        activity.container.addView(view, new FrameLayout.LayoutParams(-1, -1));
        view.requestFocus();
        PlayerUtils.configureWindowInsets(activity.getWindow());
    }

    @Override public final void onHideCustomView() { activity.exitCustomView(); }
}
