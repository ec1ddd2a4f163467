/*
 * Dialog button listener that finishes an activity whichever button was pressed. `kind` must match
 * the activity's real type: 0 for ExternalPlaybackActivity and any other value for
 * TvShellActivity. A mismatch throws ClassCastException.
 */
package com.garratec.android;

import android.content.DialogInterface;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final androidx.appcompat.app.AppCompatActivity activity;

    public FinishOnClickListener(androidx.appcompat.app.AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The `which` argument is ignored, so every button of the dialog closes the screen.
        switch (kind) {
            case 0:
                ExternalPlaybackActivity externalPlaybackActivity = (ExternalPlaybackActivity) activity;
                int state = ExternalPlaybackActivity.INITIAL_STATE;
                externalPlaybackActivity.finish();
                break;
            default:
                TvShellActivity tvShellActivity = (TvShellActivity) activity;
                tvShellActivity.finish();
                break;
        }
    }
}
