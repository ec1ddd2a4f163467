/*
 * Reacts to player events for PlaybackActivity. It keeps the progress ticker running while playing
 * and saves progress when playback stops. It also shows the spinner while idle or buffering and
 * handles the end of an episode by autoplaying or offering the next one. Playback errors go to the
 * activity, and each track change refreshes the detail line with the selected audio language and
 * video height.
 */
package com.garratec.android;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.ui.PlayerView;

import com.google.common.collect.UnmodifiableListIterator;

import com.garratec.tv.R;

import org.json.JSONObject;

public final class PlayerEventListener implements Player.Listener {
    public final PlaybackActivity activity;
    public final JSONObject preferences;

    public PlayerEventListener(PlaybackActivity activity, JSONObject preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public final void onIsPlayingChanged(boolean playing) {
        final PlaybackActivity a = this.activity;
        // Any pending tick is removed first, so at most one is queued.
        a.mainHandler.removeCallbacks(a.progressTicker);
        if (playing) {
            // The first tick comes 15 seconds after playback starts.
            a.mainHandler.postDelayed(a.progressTicker, 15000);
        } else {
            // Any stop in playback, such as a pause or buffering, saves progress at once.
            a.saveProgress(true, false);
        }
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        final PlaybackActivity a = this.activity;
        // States 1 (idle) and 2 (buffering) show the spinner. Ready and ended hide it.
        a.spinner.setVisibility(state == 2 || state == 1 ? android.view.View.VISIBLE : android.view.View.GONE);
        // State 4 means playback has ended.
        if (state == 4) {
            a.saveProgress(true, true);
            // If the metadata has no "navigation" object or no "next" inside it, nothing follows
            // the end.
            JSONObject next = (a.lastMetadata.optJSONObject("navigation") == null) ? null
                    : a.lastMetadata.optJSONObject("navigation").optJSONObject("next");
            if (next != null) {
                // With autoplay set in the preferences, the next one starts at once. Otherwise the
                // user is asked first.
                if (preferences != null && preferences.optBoolean("autoplay")) {
                    a.restartWithEpisode(next, true);
                } else {
                    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(a).setTitle("Proximo episodio");
                    // message, positive and negative buttons of the dialog
                    builder.setMessage(PlayerUtils.getJsonString("title", next));
                    // The positive button is handed the next-episode object.
                    builder.setPositiveButton("Assistir", new LinkDialogListener(this, next, 1));
                    // A null listener only dismisses the dialog.
                    builder.setNegativeButton("Agora nao", null);
                    builder.create().show();
                }
            }
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        this.activity.showError(error);
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        // Nothing is updated until controls exists.
        final PlayerControlsController state = this.activity.controls;
        if (state != null) {
            final PlayerView playerView = state.view;
            String langInfo = "";
            String qualInfo = "";
            // Only entries whose track is selected count. When several qualify, the last one
            // seen wins.
            UnmodifiableListIterator<Tracks.Group> it = tracks.getGroups().listIterator(0);
            while (it.hasNext()) {
                Tracks.Group group = it.next();
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSelected(i)) {
                        Format fmt = group.getTrackFormat(i);
                        // Type 1 is audio and type 2 is video. A video format with no known height
                        // is ignored.
                        if (group.getType() == 1)
                            langInfo = LanguageNames.describeLanguage(fmt.language, fmt.label);
                        if (group.getType() == 2 && fmt.height > 0)
                            qualInfo = fmt.height + "p";
                    }
                }
            }
            TextView detail = playerView.findViewById(R.id.berry_player_detail);
            // Example: "Japones · 1080p". If only one part is known it is shown alone, and if
            // neither is known the text is cleared.
            String val = langInfo.isEmpty() ? qualInfo : (qualInfo.isEmpty() ? langInfo : langInfo + " · " + qualInfo);
            detail.setText(val);
            // The subtitle style is applied again on every track change.
            PlayerUtils.applySubtitleStyle(playerView, state.player);
        }
    }
}
