// Stand-in for Media3's androidx.media3.ui.PlayerView (library not served): a FrameLayout that keeps its player and settings.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_NEVER = 0;
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;
    public static final int SHOW_BUFFERING_ALWAYS = 2;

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

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayer(Player player) { this.player = player; }
    public Player getPlayer() { return player; }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) controllerVisible = false;
    }

    public boolean getUseController() { return useController; }
    public void setShowBuffering(int showBuffering) { this.showBuffering = showBuffering; }
    public int getShowBuffering() { return showBuffering; }
    public void setShowSubtitleButton(boolean show) { this.showSubtitleButton = show; }
    public void setShowRewindButton(boolean show) { this.showRewindButton = show; }
    public void setShowFastForwardButton(boolean show) { this.showFastForwardButton = show; }
    public void setControllerShowTimeoutMs(int ms) { this.controllerShowTimeoutMs = ms; }
    public int getControllerShowTimeoutMs() { return controllerShowTimeoutMs; }
    public void setControllerHideOnTouch(boolean hide) { this.controllerHideOnTouch = hide; }
    public void setControllerAutoShow(boolean autoShow) { this.controllerAutoShow = autoShow; }
    public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; }
    public int getResizeMode() { return resizeMode; }

    public void showController() {
        if (useController) controllerVisible = true;
    }

    public void hideController() { controllerVisible = false; }
    public boolean isControllerFullyVisible() { return controllerVisible; }

    /** The SubtitleView child (from the layout, else created on first use). */
    public SubtitleView getSubtitleView() {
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

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (useController && event.getAction() == KeyEvent.ACTION_DOWN && !controllerVisible) {
            showController();
        }
        return super.dispatchKeyEvent(event);
    }
}
