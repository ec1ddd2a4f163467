package com.garratec.android;

import androidx.activity.OnBackPressedCallback;

import org.json.JSONObject;

/**
 * Merged back callback, chosen by kind. Kind 2 is TvShellActivity's: the page handles back (it
 * sends op "exit" at its root); without a ready page the shell finishes. Kind 1 belongs to
 * ExternalPlaybackActivity.
 */
public final class BackCallback extends OnBackPressedCallback {
    public final Object activity;
    public final int kind;

    public BackCallback(Object activity, int kind) {
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (kind) {
            case 1: {
                // ExternalPlaybackActivity: back first leaves the full-screen video, then closes.
                ExternalPlaybackActivity external = (ExternalPlaybackActivity) activity;
                if (external.customView != null) {
                    external.exitCustomView();
                    return;
                }
                external.finish();
                return;
            }
            case 2: {
                TvShellActivity shell = (TvShellActivity) activity;
                if (shell.webView == null || !shell.ready) {
                    shell.finish();
                    return;
                }
                shell.dispatchEvent("back", new JSONObject());
                return;
            }
            default:
                return;
        }
    }
}
