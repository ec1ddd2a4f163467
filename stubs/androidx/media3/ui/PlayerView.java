// Stand-in for Media3's androidx.media3.ui.PlayerView (library not served): a FrameLayout that keeps its player and settings.
// The layout's children other than the subtitle view are its controls: D-pad keys show them, they hide after the show
// timeout while playing, play/pause toggles on click, and media keys act on the player.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private Player player;
    private boolean useController = true;
    private boolean controllerVisible;
    private int showBuffering;
    private boolean showSubtitleButton;
    private boolean showRewindButton = true;
    private boolean showFastForwardButton = true;
    private int controllerShowTimeoutMs = 5000;
    private boolean controllerHideOnTouch = true;
    private boolean controllerAutoShow = true;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    private SubtitleView subtitleView;
    private final FrameLayout controller;
    private final Runnable hideAction = this::hideController;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        controller = new FrameLayout(context);
        controller.setVisibility(GONE);
    }

    /** Moves the layout's controls into the controller, which starts hidden, and binds play/pause. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof SubtitleView) continue;
            removeViewAt(i);
            controller.addView(child, 0);
        }
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        View playPause = playPauseButton();
        if (playPause != null) playPause.setOnClickListener(v -> togglePlayPause());
    }

    private View playPauseButton() {
        return controller.findViewById(getResources().getIdentifier("exo_play_pause", "id", getContext().getPackageName()));
    }

    /**
     * Only flips playWhenReady, while Media3's button also prepares an idle player and restarts an
     * ended one.
     */
    private void togglePlayPause() {
        player.setPlayWhenReady(!player.getPlayWhenReady());
    }

    /**
     * Null throws here and a previous player keeps its listener, while Media3 accepts null and
     * detaches the old player.
     */
    public void setPlayer(Player player) {
        this.player = player;
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (controllerVisible) scheduleHide();
            }
        });
    }

    public Player getPlayer() { return player; }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) hideController();
    }

    /**
     * These setters only store the value, while Media3 applies each to the buffering indicator or
     * the controller's buttons.
     */
    public void setShowBuffering(int showBuffering) { this.showBuffering = showBuffering; }
    public void setShowSubtitleButton(boolean show) { this.showSubtitleButton = show; }
    public void setShowRewindButton(boolean show) { this.showRewindButton = show; }
    public void setShowFastForwardButton(boolean show) { this.showFastForwardButton = show; }

    public void setControllerShowTimeoutMs(int ms) {
        this.controllerShowTimeoutMs = ms;
        if (controllerVisible) scheduleHide();
    }

    public int getControllerShowTimeoutMs() { return controllerShowTimeoutMs; }
    /**
     * Stored but never read: this stub neither hides the controls on touch nor shows them by
     * itself, as Media3 does.
     */
    public void setControllerHideOnTouch(boolean hide) { this.controllerHideOnTouch = hide; }
    public void setControllerAutoShow(boolean autoShow) { this.controllerAutoShow = autoShow; }
    /**
     * Only stored, while Media3 passes it to the content frame, which resizes the video.
     */
    public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; }
    public int getResizeMode() { return resizeMode; }

    /** Shows the controls; hidden ones come back with focus on play/pause. */
    public void showController() {
        if (!useController) return;
        boolean wasHidden = !controllerVisible;
        controllerVisible = true;
        controller.setVisibility(VISIBLE);
        View playPause = playPauseButton();
        if (wasHidden && playPause != null) playPause.requestFocus();
        scheduleHide();
    }

    public void hideController() {
        controllerVisible = false;
        removeCallbacks(hideAction);
        controller.setVisibility(GONE);
    }

    public boolean isControllerFullyVisible() { return controllerVisible; }

    /** A timeout of 0, or a player that is not playing, keeps the controls shown. */
    private void scheduleHide() {
        removeCallbacks(hideAction);
        if (controllerShowTimeoutMs > 0 && player != null && player.isPlaying()) postDelayed(hideAction, controllerShowTimeoutMs);
    }

    /** The SubtitleView child (from the layout, else created on first use). */
    public SubtitleView getSubtitleView() {
        // Media3 returns null when the layout has no subtitle view, while this stub creates and
        // adds one.
        if (subtitleView == null) {
            subtitleView = findSubtitleView(this);
            if (subtitleView == null) {
                subtitleView = new SubtitleView(getContext());
                addView(subtitleView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
        return subtitleView;
    }

    private static SubtitleView findSubtitleView(View view) {
        if (view instanceof SubtitleView) return (SubtitleView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SubtitleView found = findSubtitleView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Media keys act on the player; D-pad keys show hidden controls and are consumed. Other keys go on to the
     * controls, and any key while they show restarts the hide timeout.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (player != null && useController) {
            switch (code) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (down) togglePlayPause();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (down) player.play();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (down) player.pause();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (down) player.seekForward();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (down) player.seekBack();
                    return true;
                default:
            }
        }
        boolean dpad = code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER;
        if (useController && dpad && !controllerVisible) {
            if (down) showController();
            return true;
        }
        if (controllerVisible) scheduleHide();
        return super.dispatchKeyEvent(event);
    }
}
