package com.garratec.android;

import android.os.SystemClock;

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
                c1.i_2 player = activity.player;
                // Saves progress every 15 s while player.h() holds. The loop ends for good once it
                // fails or the player is gone.
                if (player == null || !player.h()) return;
                activity.saveProgress(false, false);
                activity.mainHandler.postDelayed(this, 15000L);
            }
            default -> {
                PlaybackActivity activity = this.activity;
                // Stops without rescheduling when the player or DRM session is missing, or the
                // activity is ending.
                if (activity.player == null || activity.loadingTask == null || this.activity.isDestroyed() || this.activity.isFinishing()) return;

                if (this.activity.player.D()) {
                    HiDrmSession loadingTask = this.activity.loadingTask;
                    // Polls every second while the handle is open and the license unexpired.
                    // Otherwise playback stops and the error is shown.
                    if (loadingTask.handle != 0 && SystemClock.elapsedRealtime() < loadingTask.licenseExpiresAt) {
                        activity.mainHandler.postDelayed(this, 1000L);
                        return;
                    }

                    l1.c0_2 player = this.activity.player;
                    player.e0();
                    player.b0(1, false);
                    this.activity.showPlaybackError(null);
                    return;
                }

                activity.mainHandler.postDelayed(this, 1000L);
            }
        }
    }
}
