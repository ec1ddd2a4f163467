package b0;

import com.garratec.android.PlaybackActivity;

/**
 * Merged app task, chosen by kind. Kind 1 is a row of the "Proporcao" sheet: it applies the row's
 * resize mode to the player view, then closes the sheet.
 */
public final class m_2 implements Runnable {
    public final Object owner;
    public final int value;
    public final int kind;

    public m_2(Object owner, int value, int kind) {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                PlaybackActivity activity = (PlaybackActivity) owner;
                if (activity.playerView != null) activity.playerView.setResizeMode(value);
                activity.dpConverter.dismissSheet();
                return;
            }
            case 3: {
                // Kind 3 (h1-shell): TvShellActivity's key-drain frame; value is the queue generation.
                com.garratec.android.TvShellActivity activity = (com.garratec.android.TvShellActivity) owner;
                // A frame posted before the queue was cleared belongs to an older generation.
                if (value != activity.generation) return;
                activity.frameScheduled = false;
                if (activity.queueBusy || activity.paused || !activity.ready
                        || activity.webView == null || activity.isDestroyed()) return;
                com.garratec.android.TokenFlag key =
                        (com.garratec.android.TokenFlag) activity.keyEventQueue.pool.pollFirst();
                if (key == null) return;
                // Busy until the page has answered this key; the callback then drains the next one.
                activity.queueBusy = true;
                activity.webView.evaluateJavascript(
                        "window.BerryTV&&window.BerryTV.key(" + org.json.JSONObject.quote(key.token) + "," + key.enabled + ")",
                        new com.garratec.android.EvalResultCallback(activity, value));
                return;
            }
            default:
                return;
        }
    }
}
