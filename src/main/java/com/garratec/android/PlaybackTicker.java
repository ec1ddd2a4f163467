/*
 * Timed checks posted on mainHandler. Kind 0 saves progress every 15 s while playing. Kind 2 is a
 * one-shot start-up watchdog. Any other kind checks the HiDRM license every second and stops
 * playback once it lapses. A kind keeps running only by reposting itself, so each early return
 * ends its loop.
 */
package com.garratec.android;

import android.os.SystemClock;

import player.PlayerImpl;

public final class PlaybackTicker implements Runnable {
    public final PlaybackActivity activity;
    public final int kind;

    public PlaybackTicker(PlaybackActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                PlaybackActivity activity = this.activity;
                PlayerImpl player = activity.player;
                // Saves progress every 15 s while player.isPlaying() holds. The loop ends for good once it
                // fails or the player is gone.
                if (player == null || !player.isPlaying()) return;
                activity.saveProgress(false, false);
                activity.mainHandler.postDelayed(this, 15000L);
            }
            case 2 -> {
                PlaybackActivity activity = this.activity;
                // Start-up watchdog, 15 s after play(): a player still idle or buffering (the
                // spinner showing) is paused and the error dialog offers a retry.
                if (activity.player == null || activity.isDestroyed() || activity.isFinishing()) return;
                int state = activity.player.getPlaybackState();
                // States 3 and 4, ready and ended, are left alone. This check runs only once and
                // does not repost.
                if (state == 1 || state == 2) {
                    activity.player.pause();
                    activity.showError(null);
                }
            }
            default -> {
                PlaybackActivity activity = this.activity;
                if (activity.player == null || activity.hiDrmSession == null || this.activity.isDestroyed() || this.activity.isFinishing()) return;

                // While playWhenReady is false, the check just repeats every second, so an expired
                // license is acted on only when playback is wanted.
                if (this.activity.player.getPlayWhenReady()) {
                    HiDrmSession session = this.activity.hiDrmSession;
                    // Playback may go on only while the native handle is open and the current time
                    // is before licenseExpiresAt. For example, an expiry 5,000 ms ahead allows
                    // about five more ticks.
                    if (session.handle != 0 && SystemClock.elapsedRealtime() < session.licenseExpiresAt) {
                        activity.mainHandler.postDelayed(this, 1000L);
                        return;
                    }

                    PlayerImpl player = this.activity.player;
                    // After the pause and the error dialog, this ticker is not reposted, so
                    // license checks stop here.
                    player.pause();
                    this.activity.showError(null);
                    return;
                }

                activity.mainHandler.postDelayed(this, 1000L);
            }
        }
    }
}
