/*
 * Handles a tap on one episode entry in the player. It reads the activity, anime id and profile id
 * from the shared PlayerControlsController.
 */
package com.garratec.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Clicking the current episode expands the controls. Another episode restarts PlaybackActivity
 * only if profileId matches the stored activeProfileId. Otherwise the activity just finishes.
 */
public final class EpisodeClickListener implements View.OnClickListener {
    public final PlayerControlsController state;
    public final boolean enabled;
    public final String episodeId;
    public final String currentEpisodeId;

    public EpisodeClickListener(PlayerControlsController state, boolean enabled, String episodeId, String currentEpisodeId) {
        this.state = state;
        this.enabled = enabled;
        this.episodeId = episodeId;
        this.currentEpisodeId = currentEpisodeId;
    }

    @Override
    public final void onClick(View v) {
        final PlayerControlsController state = this.state;
        final Activity activity = state.activity;
        // A disabled entry ignores the tap before any id is compared, so nothing happens.
        if (!enabled) {
            return;
        }
        if (episodeId.equals(currentEpisodeId)) {
            state.expandControls();
        } else if (!state.profileId.equals(PlayerUtils.getJsonString("activeProfileId", PlaybackActivity.readSession(((PlaybackActivity) activity).sessionStore)))) {
            activity.finish();
        } else {
            activity.startActivity(
                    new Intent(activity, PlaybackActivity.class)
                            .putExtra("episodeId", episodeId)
                            .putExtra("tvAnimeId", state.animeId)
            );
            // The current activity finishes after starting the new one, so the new
            // PlaybackActivity takes its place.
            activity.finish();
        }
    }
}
