/*
 * Runs episode playback. onCreate captures the session id and active profile, validates the
 * episodeId extra, makes the window edge-to-edge, landscape and screen-on, then calls resetPlayer,
 * which tears down any earlier player, controls and subtitle holder, shows a spinner and queues
 * the load on a single-thread executor. Errors go through showError, which retries once on HTTP
 * 401/403 and otherwise shows a dialog. saveProgress throttles progress reports to the executor
 * and keeps at most one forced report queued while another is in flight. The licenseCheck and
 * playbackWatchdog tickers on mainHandler are cancelled on reset, and all three tickers are
 * cancelled on destroy.
 */
package com.garratec.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.ui.PlayerView;

import com.google.common.collect.UnmodifiableListIterator;

import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import player.PlayerImpl;

import session.SessionStore;

public final class PlaybackActivity extends AppCompatActivity {
    public static final int DEFAULT_POSITION = 0;
    public static int sessionCounter;
    public String episodeId;
    public String sessionId;
    public String profileId;
    public FrameLayout rootLayout;
    public PlayerImpl player;
    public ApiClient sessionStore;
    public ApiClient dpConverter;
    public PlayerView playerView;
    public AssSubtitleHolder subtitleHolder;
    public LoadingSpinnerView spinner;
    public JSONObject lastMetadata;
    public PlayerControlsController controls;
    /**
     * Sticky: saveProgress ORs the completion flag in, so once a report says completed, every
     * later report does too.
     */
    public boolean completed;
    /**
     * Milliseconds; comes from saved state or is taken from the player before a release or an
     * error dialog.
     */
    public long resumePosition;
    /**
     * showError retries only while this is 0, and nothing shown resets it, so each activity
     * instance gets one auth retry.
     */
    public int retryCount;
    public android.app.AlertDialog errorDialog;
    public boolean released;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final PlaybackTicker progressTicker = new PlaybackTicker(this, 0);
    /**
     * True from the moment a report is queued; while it is set, saveProgress starts no new report.
     */
    public boolean progressSending;
    /**
     * elapsedRealtime of the last dispatched report, used for the 14-second throttle.
     */
    public long lastReportTime;
    /**
     * The latest forced report that was waiting while another was in flight; a newer forced report
     * replaces it, and onDestroy flushes it.
     */
    public JSONObject queuedProgress;
    public final PlaybackTicker licenseCheck = new PlaybackTicker(this, 1);
    /**
     * Volatile, so a write on one thread is visible to another without locking.
     */
    public volatile HiDrmSession hiDrmSession;
    public final PlaybackTicker playbackWatchdog = new PlaybackTicker(this, 2);

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.dpConverter = new ApiClient(this);
        ApiClient apiClient = new ApiClient((Context) this);
        this.sessionStore = apiClient;
        // Both ids are captured once here; isSessionValid later compares them with a fresh read to
        // tell whether the stored session or profile has changed.
        this.sessionId = PlayerUtils.getJsonString("sessionId", readSession(apiClient));
        this.profileId = PlayerUtils.getJsonString("activeProfileId", readSession(this.sessionStore));
        String stringExtra = getIntent().getStringExtra("episodeId");
        this.episodeId = stringExtra;
        // An id outside 4 to 100 letters, digits, '_' or '-' ends the activity before any window
        // or player setup.
        if (stringExtra == null || !stringExtra.matches("[a-zA-Z0-9_-]{4,100}")) {
            finish();
            return;
        }
        // Only a recreated activity has a bundle; the position is read in milliseconds, defaulting
        // to 0.
        if (bundle != null) {
            this.resumePosition = bundle.getLong("position", 0L);
        }
        // 128 is FLAG_KEEP_SCREEN_ON.
        getWindow().addFlags(128);
        // From API 30 the window is told not to fit system windows; older versions get the legacy
        // layout flags 1792 (stable, hide-navigation and fullscreen layout) to the same
        // edge-to-edge effect. The requested orientation 6 is sensor landscape.
        if (android.os.Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false); else getWindow().getDecorView().setSystemUiVisibility(1792);
        setRequestedOrientation(6);
        PlayerUtils.configureWindowInsets(getWindow());
        this.rootLayout = new FrameLayout(this);
        this.rootLayout.setBackgroundColor(-16777216);
        setContentView(this.rootLayout);
        InsetsPolicy insetsListener = new InsetsPolicy(7);
        this.rootLayout.setOnApplyWindowInsetsListener(insetsListener);
        this.rootLayout.requestApplyInsets();
        resetPlayer();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean z, Configuration configuration) {
        super.onPictureInPictureModeChanged(z, configuration);
        // In picture-in-picture the on-screen controller is turned off; it is turned back on when
        // the activity leaves that mode.
        if (this.playerView != null) {
            this.playerView.setUseController(!z);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        if (z) {
            PlayerUtils.configureWindowInsets(getWindow());
        }
    }

    public final boolean isTvDevice() {
        // uiMode & 15 masks out the UI mode type, and 4 is the television type; either that or the
        // berry_is_tv resource marks a TV.
        return getResources().getBoolean(com.garratec.tv.R.bool.berry_is_tv) || (getResources().getConfiguration().uiMode & 15) == 4;
    }

    public final void resetPlayer() {
        // Order matters here. Pending checks are cancelled first, and resumePosition is read from
        // the player before release, so the reload starts where playback stopped.
        this.mainHandler.removeCallbacks(licenseCheck);
        this.mainHandler.removeCallbacks(playbackWatchdog);
        if (this.controls != null) {
            this.controls.close();
            this.controls = null;
        }
        if (this.player != null) {
            this.resumePosition = this.player.getCurrentPosition();
            this.player.release();
            this.player = null;
        }
        if (this.subtitleHolder != null) {
            this.subtitleHolder.close();
            this.subtitleHolder = null;
        }
        // Removing all views drops the old PlayerView; a 48dp spinner centered with gravity 17
        // (CENTER) stands in while the executor runs PlaybackMenuRunnable.
        this.rootLayout.removeAllViews();
        LoadingSpinnerView spinnerView = new LoadingSpinnerView(this);
        this.rootLayout.addView(spinnerView, new FrameLayout.LayoutParams(this.dpConverter.dp(48.0f), this.dpConverter.dp(48.0f), 17));
        this.executor.execute(new PlaybackMenuRunnable(this, 6));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The remote's menu key opens the playback sheet.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && this.playerView != null) {
            // Only the key-up event opens the sheet, but both down and up are consumed.
            if (event.getAction() == KeyEvent.ACTION_UP) new MenuActionHandler(this, null).accept(PlayerControlType.OPTIONS);
            return true;
        }
        // On a TV, other keys go to the PlayerView first, and any it does not handle fall through
        // to the activity. Key code 4 is BACK.
        if (isTvDevice() && this.playerView != null) {
            if (event.getKeyCode() == 4) {
                PlayerView controller = this.playerView;
                // On TV, back first closes the visible player controls
                if (controller != null && controller.isControllerFullyVisible()) {
                    // Back key down and up are both consumed so the activity never handles them.
                    // Only the up event acts, and controls.expandControls gets the first chance.
                    if (event.getAction() == 1) {
                        if (this.controls != null && this.controls.expandControls()) {
                            return true;
                        }
                        PlayerView visibleController = this.playerView;
                        if (visibleController != null) {
                            visibleController.hideController();
                            return true;
                        }
                    }
                    return true;
                }
            }
            if (this.playerView.dispatchKeyEvent(event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public final void showError(Exception exc) {
        int jsonInt;
        // Returns silently once the activity is finishing or destroyed, because a dialog cannot be
        // shown then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Look up to 12 causes deep for an HTTP status code
        Throwable th = exc;
        int i = 0;
        int i2 = 0;
        // The first InvalidResponseCodeException or ApiException found supplies the status;
        // otherwise the status is 0. For example, a PlaybackException caused by an
        // InvalidResponseCodeException with code 404 yields 404.
        while (true) {
            if (th == null || i2 >= 12) {
                jsonInt = 0;
                break;
            } else if (th instanceof HttpDataSource.InvalidResponseCodeException) {
                jsonInt = ((HttpDataSource.InvalidResponseCodeException) th).responseCode;
                break;
            } else if (th instanceof ApiException) {
                jsonInt = ((ApiException) th).statusCode;
                break;
            } else {
                i2++;
                th = th.getCause();
            }
        }
        int i3 = this.retryCount;
        // An auth failure is retried once before the error is shown
        if ((jsonInt == 401 || jsonInt == 403) && i3 == 0) {
            this.retryCount = i3 + 1;
            // resetPlayer saves the position and reloads; a second 401 or 403 falls through to the
            // dialog.
            resetPlayer();
            return;
        }
        // Only one error dialog shows at a time; errors that arrive while it is up are dropped.
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            return;
        }
        // Playback is paused and its position kept so a reload can resume from it.
        if (this.player != null) {
            this.resumePosition = this.player.getCurrentPosition();
            PlayerImpl current = this.player;
            if (current != null) {
                current.pause();
            }
        }
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Nao foi possivel reproduzir");
        // The error code is taken only when the exception itself is a PlaybackException; its
        // causes are not searched.
        if (exc instanceof PlaybackException) {
            i = ((PlaybackException) exc).errorCode;
        }
        // The HTTP status wins over the error code. 401/403 and 404/410 get status messages; next
        // come media3 decoder failures 4001 to 4005, then network connection failure or timeout
        // (2001, 2002); anything else gets the generic text. For example, status 0 with code 2002
        // shows the connection message.
        String message = (jsonInt == 401 || jsonInt == 403) 
            ? "O servidor recusou o acesso ao video. Tente novamente; se continuar, informe o episodio ao suporte. (HTTP " + jsonInt + ")" 
            : (jsonInt == 404 || jsonInt == 410) 
            ? "Um arquivo deste episodio esta indisponivel. Tente novamente ou informe o episodio ao suporte. (HTTP " + jsonInt + ")" 
            : (i >= 4001 && i <= 4005) 
            ? "O aparelho nao conseguiu decodificar este formato de video ou audio. Tente outra qualidade ou informe seu modelo ao suporte." 
            : (i == 2001 || i == 2002) 
            ? "A conexao com o video foi interrompida. Confira sua rede e tente novamente." 
            : "Nao foi possivel carregar o episodio. Tente novamente ou informe o episodio ao suporte.";
        builder.setMessage(message);
        ExitDialogListener retryListener = new ExitDialogListener(this, 1);
        builder.setPositiveButton("Tentar novamente", retryListener);
        ExitDialogListener backListener = new ExitDialogListener(this, 2);
        builder.setNegativeButton("Voltar", backListener);
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
        // Kept so the isShowing check above can suppress duplicate dialogs.
        this.errorDialog = dialog;
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.player != null) {
            // Milliseconds under "position", which onCreate reads back into resumePosition;
            // without a player, nothing is saved.
            bundle.putLong("position", this.player.getCurrentPosition());
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // In picture-in-picture, playback keeps going, so there is no pause and no report;
        // otherwise a forced, not-completed report is sent.
        if (this.player != null && !isInPictureInPictureMode()) {
            saveProgress(true, false);
            this.player.pause();
        }
    }

    @Override
    public final void onDestroy() {
        if (this.controls != null) {
            this.controls.close();
            this.controls = null;
        }
        // All three tickers are removed so none fires after teardown.
        this.mainHandler.removeCallbacks(this.progressTicker);
        this.mainHandler.removeCallbacks(this.licenseCheck);
        this.mainHandler.removeCallbacks(this.playbackWatchdog);
        if (this.player != null) {
            // The final forced report. If another report is still in flight it lands in
            // queuedProgress, which the block below then dispatches.
            saveProgress(true, false);
            this.player.release();
            this.player = null;
        }
        if (this.subtitleHolder != null) {
            this.subtitleHolder.close();
            this.subtitleHolder = null;
        }
        if (this.queuedProgress != null) {
            JSONObject jSONObject = this.queuedProgress;
            this.queuedProgress = null;
            // The queued report is taken and cleared before dispatch; the single-thread executor
            // runs it before the task submitted below.
            this.executor.execute(new PlaybackRunnable(this, jSONObject, 1));
        }
        this.released = true;
        this.executor.execute(new PlaybackMenuRunnable(this, 4));
        // shutdown still runs the tasks already submitted, including the report and the final
        // task.
        this.executor.shutdown();
        super.onDestroy();
    }

    public final void restartWithEpisode(JSONObject jSONObject, boolean z) {
        // If the session or profile has changed since onCreate, the activity just closes instead
        // of starting another episode.
        if (!isSessionValid()) {
            finish();
            return;
        }
        // A forced report; z marks the current episode completed.
        saveProgress(true, z);
        // The new activity gets the next episode's id plus this activity's incoming track choices
        // as defaults.
        Intent intent = new Intent(this, PlaybackActivity.class).putExtra("episodeId", PlayerUtils.getJsonString("id", jSONObject));
        intent.putExtra("chosenAudio", getIntent().getStringExtra("chosenAudio"));
        intent.putExtra("chosenText", getIntent().getStringExtra("chosenText"));
        // Carry the current audio and subtitle choice over to the next episode
        if (this.player != null) {
            // Track type 3 is text; disabled subtitles are passed on as "off".
            if (this.player.getTrackSelectionParameters().disabledTrackTypes.contains(3)) {
                intent.putExtra("chosenText", "off");
            }
            // A selected track's language is carried over only when an override accepted by
            // SameIdPredicate exists for its group, so automatic selections keep the incoming
            // choice. Type 1 is audio and 3 is text, and a later match overwrites an earlier one,
            // including "off".
            UnmodifiableListIterator<Tracks.Group> listIterator = this.player.getCurrentTracks().getGroups().listIterator(0);
            while (listIterator.hasNext()) {
                Tracks.Group group = listIterator.next();
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSelected(i)) {
                        String str = group.getTrackFormat(i).language;
                        boolean anyMatch = this.player.getTrackSelectionParameters().overrides.values().stream().anyMatch(new SameIdPredicate(group));
                        if (anyMatch && group.getType() == 1) {
                            intent.putExtra("chosenAudio", str);
                        }
                        if (anyMatch && group.getType() == 3) {
                            intent.putExtra("chosenText", str);
                        }
                    }
                }
            }
        }
        // The new instance starts first, then this one finishes and its onDestroy releases the
        // player.
        startActivity(intent);
        finish();
    }

    public final boolean isSessionValid() {
        JSONObject session = readSession(this.sessionStore);
        return this.sessionId.equals(PlayerUtils.getJsonString("sessionId", session)) && this.profileId.equals(PlayerUtils.getJsonString("activeProfileId", session));
    }

    /**
     * The stored session of the network-form ApiClient; a store that cannot be read fails unchecked.
     */
    public static JSONObject readSession(ApiClient apiClient) {
        try {
            return ((SessionStore) apiClient.store).readSession();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * z forces a report that is limited only by the in-flight rule; z2 marks completion.
     */
    public final void saveProgress(boolean z, boolean z2) {
        // Nothing is reported without a player or before metadata has arrived.
        if (this.player == null || this.lastMetadata == null) {
            return;
        }
        long j = this.player.getDuration();
        // A zero or negative duration, or C.TIME_UNSET, skips the report.
        if (j <= 0 || j == -9223372036854775807L) {
            return;
        }
        this.completed |= z2;
        // Times are truncated to whole seconds: a position of 95,400 ms and a duration of
        // 1,440,000 ms send 95 and 1440.
        JSONObject objectBuild = PlayerUtils.buildJsonObject(new Object[]{"episodeId", this.episodeId, "positionSeconds", Long.valueOf(Math.max(0L, this.player.getCurrentPosition() / 1000)), "durationSeconds", Long.valueOf(j / 1000), "completed", this.completed, "profileId", this.profileId});
        // While a report is in flight, a forced one is queued instead
        if (this.progressSending) {
            // A forced report waits in the queue, while an unforced one is simply dropped.
            if (z) {
                this.queuedProgress = objectBuild;
                return;
            }
            return;
        }
        // Unforced reports go at most once per 14 s of elapsedRealtime. With the last report at
        // 100,000 ms, a call at 110,000 is skipped and a call at 114,000 is sent.
        if (z || SystemClock.elapsedRealtime() - this.lastReportTime >= 14000) {
            // The flag is set before the task is queued, so calls that arrive meanwhile see it.
            this.progressSending = true;
            this.lastReportTime = SystemClock.elapsedRealtime();
            this.executor.execute(new PlaybackRunnable(this, objectBuild, 0));
        }
    }
}
