package com.garratec.android;

import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import c1.r1_2;
import c1.s1_2;

import com.garratec.tv.R;

import org.json.JSONObject;

/**
 * Reacts to player events for PlaybackActivity: progress saving, the spinner, the end-of-episode
 * flow, error display and the track summary line.
 */
public final class PlayerEventListener implements c1.d1_2 {
    public final PlaybackActivity activity;
    public final JSONObject episode;

    public PlayerEventListener(PlaybackActivity activity, JSONObject episode) {
        this.activity = activity;
        this.episode = episode;
    }

    @Override
    public final void onIsPlayingChanged(boolean playing) {
        final PlaybackActivity a = this.activity;
        // Removing first keeps at most one pending tick, so repeated play events do not stack
        // tickers.
        a.mainHandler.removeCallbacks(a.progressTicker);
        if (playing) {
            // The first tick comes after 15000 ms, which is 15 s.
            a.mainHandler.postDelayed(a.progressTicker, 15000);
        } else {
            a.saveProgress(true, false);
        }
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        final PlaybackActivity a = this.activity;
        // The spinner shows only for states 1 and 2.
        a.spinner.setVisibility(state == 2 || state == 1 ? android.view.View.VISIBLE : android.view.View.GONE);
        if (state == 4) {
            a.saveProgress(true, true);
            // optJSONObject returns null for a missing key, so a missing "navigation" or "next"
            // ends the flow with no dialog.
            JSONObject next = (a.lastMetadata.optJSONObject("navigation") == null) ? null
                    : a.lastMetadata.optJSONObject("navigation").optJSONObject("next");
            if (next != null) {
                JSONObject ep = this.episode;
                // With autoplay set on the episode, the next one starts at once. Otherwise the
                // user is asked first.
                if (ep != null && ep.optBoolean("autoplay")) {
                    a.restartWithEpisode(next, true);
                } else {
                    f.h builder = new f.h(a).setTitle("Proximo episodio");
                    f.d_2 params = builder.a;
                    // message, positive and negative buttons of the dialog
                    params.f = PlayerUtils.getJsonString("title", next);
                    params.g = "Assistir";
                    params.h = new LinkDialogListener(this, next, 1);
                    params.i = "Agora nao";
                    params.j = null;
                    builder.create().show();
                }
            }
        }
    }

    @Override
    public final void onPlayerError(c1.y0_2 error) {
        this.activity.showPlaybackError(error);
    }

    @Override
    public final void onTracksChanged(s1_2 tracks) {
        // Nothing is updated until drmSession exists.
        final PlayerController state = this.activity.drmSession;
        if (state != null) {
            final PlayerView playerView = state.playerView;
            String langInfo = "";
            String qualInfo = "";
            // Only entries whose flag in group.e is set count. When several qualify, the last one
            // seen wins.
            b6.a_2 it = tracks.a.listIterator(0);
            while (it.hasNext()) {
                r1_2 group = (r1_2) it.next();
                for (int i = 0; i < group.a; i++) {
                    if (group.e[i]) {
                        c1.x_2 fmt = group.a(i);
                        if (group.b.c == 1)
                            langInfo = LanguageNames.describeLanguage(fmt.d, fmt.b);
                        if (group.b.c == 2 && fmt.x > 0)
                            qualInfo = fmt.x + "p";
                    }
                }
            }
            TextView detail = playerView.findViewById(R.id.berry_player_detail);
            // Joins with " · " only when both parts are non-empty. A quality of 720p with no
            // language gives just "720p".
            String val = langInfo.isEmpty() ? qualInfo : (qualInfo.isEmpty() ? langInfo : langInfo + " · " + qualInfo);
            detail.setText(val);
            PlayerUtils.applySubtitleStyle(playerView, state.player);
        }
    }
}
