/*
 * Dialog button handler for PlaybackActivity that picks its action by kind: kind 1 zeroes the
 * retry count and resets the player so the new attempt starts with no retries counted, and any
 * other kind finishes the activity.
 */
package com.garratec.android;

import android.content.DialogInterface;

public final class ExitDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final PlaybackActivity activity;

    public ExitDialogListener(PlaybackActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        PlaybackActivity activity = this.activity;
        switch (kind) {
            case 0:
                int i = PlaybackActivity.DEFAULT_POSITION;

                activity.finish();

                break;
            case 1:
                activity.retryCount = 0;
                activity.resetPlayer();

                break;
            default:
                int i2 = PlaybackActivity.DEFAULT_POSITION;

                activity.finish();

                break;
        }
    }
}
