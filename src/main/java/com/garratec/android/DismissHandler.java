/*
 * Dialog dismiss listener whose action depends on `kind`. For kind 0, `owner` is an Activity and
 * `view` a PlayerView, and the player controls are shown again with a 6500 ms timeout. Any other
 * kind treats `owner` as an ApiClient and clears its `store` field if that field still points at
 * the dismissed sheet dialog.
 */
package com.garratec.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.media3.ui.PlayerView;

import sheet.SheetDialog;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;
    public final KeyEvent.Callback view;

    public DismissHandler(Object owner, KeyEvent.Callback view, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                Activity activity = (Activity) owner;
                PlayerView playerView = (PlayerView) view;
                // Skipping a destroyed or finishing activity avoids touching a player view that is
                // being torn down.
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    playerView.setControllerShowTimeoutMs(6500);
                    playerView.showController();
                }
                break;
            default:
                ApiClient apiClient = (ApiClient) owner;
                SheetDialog dismissed = (SheetDialog) view;
                // The comparison is by identity, so a different dialog stored after this one
                // opened is left in place.
                if (((SheetDialog) apiClient.store) == dismissed) {
                    apiClient.store = null;
                    break;
                }
                break;
        }
    }
}
