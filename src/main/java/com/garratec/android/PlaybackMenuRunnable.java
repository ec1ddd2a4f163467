/*
 * Runs one playback-menu action chosen by kind. Kinds 0 to 3 back the settings sheet rows: the
 * quality track dialog, the speed sheet, the scale sheet and picture-in-picture. Kind 4 closes the
 * HiDRM session, and kind 5 sends the next queued progress report on the executor. Any other kind
 * requests the episode's watch data through sessionStore, creates a HiDrmSession when the key
 * system calls for one, and hands the result or the error to mainHandler. That last kind reaches
 * the UI only through those posts.
 */
package com.garratec.android;

import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.os.SystemClock;
import android.util.Rational;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import player.PlayerImpl;

public final class PlaybackMenuRunnable implements Runnable {
    public final PlaybackActivity activity; public final int kind;

    public PlaybackMenuRunnable(PlaybackActivity activity, int kind) {
        this.kind = kind; this.activity = activity;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                PlaybackActivity activity = this.activity;
                int defaultPos = PlaybackActivity.DEFAULT_POSITION;
                activity.dpConverter.dismissSheet();
                PlayerImpl player = activity.player;
                if (player == null) return;

                // Track type 2 is used for the Qualidade row, while MenuActionHandler uses types 1
                // and 3.
                PlayerUtils.showTrackDialog(activity, player, 2);
                return;
            }
            case 1: {
                PlaybackActivity activity = this.activity;
                activity.dpConverter.dismissSheet();
                LinearLayout layout = activity.dpConverter.createColumn();
                float speed;
                // Each speed becomes a row labelled like "1.25x". Its SpeedChangeRunnable kind 0
                // sets that speed, keeping the pitch, and dismisses the sheet.
                float[] speeds = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
                for (int i = 0; i < 5; i++) {
                    speed = speeds[i];
                    layout.addView(activity.dpConverter.createMenuRow(speed + "x", null, new SpeedChangeRunnable(activity, speed, 0)));
                }
                Dialog dialog = activity.dpConverter.showSheet("Velocidade", layout);
                if (dialog.getWindow() == null) return;
                PlayerUtils.configureWindowInsets(dialog.getWindow());
                return;
            }
            case 2: {
                PlaybackActivity activity = this.activity;
                activity.dpConverter.dismissSheet();
                LinearLayout layout = activity.dpConverter.createColumn();
                int i;
                String[] strings = {"Original", "Preencher", "Zoom"};
                // Scale modes pair with the labels by index: Original 0, Preencher 3, Zoom 4. The
                // chosen value goes to ValueTask kind 1.
                int[] scaleModes = {0, 3, 4};
                for (i = 0; i < 3; i++) {
                    layout.addView(activity.dpConverter.createMenuRow(strings[i], null, new ValueTask(activity, scaleModes[i], 1)));
                }

                Dialog dialog = activity.dpConverter.showSheet("Proporcao", layout);
                if (dialog.getWindow() == null) return;
                PlayerUtils.configureWindowInsets(dialog.getWindow());
                return;
            }
            case 3: {
                PlaybackActivity activity = this.activity;
                activity.dpConverter.dismissSheet();
                // The picture-in-picture window always asks for 16:9, whatever the video's own
                // aspect ratio.
                activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9)).build());
                return;
            }
            case 4: {
                PlaybackActivity activity = this.activity;
                // A repeat call finds hiDrmSession null and returns, so closing happens once.
                if (activity.hiDrmSession == null) return;
                activity.hiDrmSession.close();
                activity.hiDrmSession = null;
                return;
            }
            case 5: {
                PlaybackActivity activity = this.activity;
                JSONObject json;
                // Clearing progressSending first, then taking and clearing the queued report,
                // means a report queued while the previous one was sending goes out next. With
                // nothing queued, or once the activity is released, progressSending stays false.
                activity.progressSending = false;
                json = activity.queuedProgress;
                activity.queuedProgress = null;

                if (json != null && !activity.released) {
                    activity.progressSending = true;
                    // lastReportTime records when this send began.
                    activity.lastReportTime = SystemClock.elapsedRealtime();
                    activity.executor.execute(new PlaybackRunnable(activity, json, 0));
                }
                return;
            }
            default: {
                PlaybackActivity activity = this.activity;
                int defaultPos = PlaybackActivity.DEFAULT_POSITION;
                try {
                    // Any earlier HiDRM session is closed before the new watch data is fetched, so
                    // the previous session is gone whether or not the fetch succeeds.
                    if (activity.hiDrmSession != null) {
                        activity.hiDrmSession.close();
                        activity.hiDrmSession = null;
                    }
                    String encodedId;
                    try {
                        // UTF-8 support is required on every Java platform, so this checked
                        // exception is only wrapped as unchecked.
                        encodedId = URLEncoder.encode(activity.episodeId, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                    JSONObject playback = activity.sessionStore.request("GET", "watch/" + encodedId, null, true);
                    // An invalid session, or a response whose profileId differs from the
                    // activity's, becomes an ApiException and takes the error path below.
                    if (!activity.isSessionValid() || !activity.profileId.equals(PlayerUtils.getJsonString("profileId", playback))) {
                        throw new ApiException("O perfil ativo foi alterado. Volte e escolha o perfil novamente.");
                    }
                    JSONObject drm = playback.optJSONObject("player") == null ? null : playback.optJSONObject("player").optJSONObject("drm");
                    // A HiDrmSession is created only for this key system. Other or absent DRM
                    // leaves hiDrmSession null.
                    if (drm != null && "org.berry.hidrm.software.v1".equals(drm.optString("keySystem"))) {
                        activity.hiDrmSession = new HiDrmSession(activity.getApplicationContext(), activity.sessionStore, activity.episodeId, drm);
                    }
                    // Success posts PlaybackRunnable kind 2 with the watch JSON. Any exception,
                    // including one from the HiDrmSession constructor (which leaves hiDrmSession
                    // null), posts UiTask kind 3 instead.
                    activity.mainHandler.post(new PlaybackRunnable(activity, playback, 2));
                } catch (Exception error) {
                    activity.mainHandler.post(new UiTask(activity, error, 3));
                }
            }
        }
    }
}
