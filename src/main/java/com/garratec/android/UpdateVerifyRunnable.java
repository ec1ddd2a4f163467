/*
 * Checks a downloaded update candidate and reports the outcome on the UI thread. Kind 0 reads the
 * "verified" JSON from the private tv-updater preferences and verifies tv-updates/candidate.apk
 * against it. It posts UiTask kind 5 on success, or this class's kind 1 on any exception. Kind 1
 * shows a long failure toast unless the activity is destroyed.
 */
package com.garratec.android;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

public final class UpdateVerifyRunnable implements Runnable {
    public final int kind; public final TvUpdater target;

    public UpdateVerifyRunnable(TvUpdater target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                TvShellActivity activity = target.activity;
                try {
                    final int readMode = Context.MODE_PRIVATE;
                    // A missing preference falls back to "{}", which parses as an empty JSON
                    // object.
                    String verified = activity.getSharedPreferences("tv-updater", readMode).getString("verified", "{}");
                    File file = new File(activity.getFilesDir(), "tv-updates/candidate.apk");
                    JSONObject data = new JSONObject(verified);
                    // Failure is signalled by throwing. Any exception here, including a JSON parse
                    // error, leads to the failure toast.
                    target.verify(file, data);
                    activity.runOnUiThread(new UiTask(target, file, 5));
                } catch (Exception e) {
                    activity.runOnUiThread(new UpdateVerifyRunnable(target, 1));
                }
                return;
            }
            default: {
                Activity activity = target.activity;
                // No toast is shown once the activity is destroyed.
                if (activity.isDestroyed()) {
                    return;
                }
                Toast.makeText(activity, "A atualização não passou na verificação de segurança.", Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
