/*
 * Dialog button handler whose target and payload types depend on kind. Kind 0 expects a
 * PlaybackActivity and a URI string and opens the link externally. Any other kind expects a
 * PlayerEventListener and an episode JSON object. A mismatched pairing fails with
 * ClassCastException when the button is clicked.
 */
package com.garratec.android;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public final class LinkDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    public LinkDialogListener(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case 0:
                PlaybackActivity activity = (PlaybackActivity) target;
                String uri = (String) payload;
                int i = PlaybackActivity.DEFAULT_POSITION;
                activity.getClass();

                // Hands the link to an external viewer, then closes the playback screen. Without a
                // viewer the screen stays and shows its error.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    activity.showError(e);
                    break;
                }
                activity.finish();

                break;
            default:
                // Restarts on the activity held by the listener, so the episode plays on the
                // screen that created that listener.
                PlayerEventListener listener = (PlayerEventListener) target;
                JSONObject episode = (JSONObject) payload;

                PlaybackActivity host = listener.activity;
                int i2 = PlaybackActivity.DEFAULT_POSITION;
                host.restartWithEpisode(episode, true);

                break;
        }
    }
}
