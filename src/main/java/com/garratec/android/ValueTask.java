package com.garratec.android;

/**
 * Merged app task, chosen by kind. Kind 1 is a row of the "Proporcao" sheet: it applies the row's
 * resize mode to the player view, then closes the sheet.
 */
public final class ValueTask implements Runnable {
    public final Object owner;
    public final int value;
    public final int kind;

    public ValueTask(Object owner, int value, int kind) {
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
                // Kind 3: TvShellActivity's key-drain frame; value is the queue generation.
                TvShellActivity activity = (TvShellActivity) owner;
                // A frame posted before the queue was cleared belongs to an older generation.
                if (value != activity.generation) return;
                activity.frameScheduled = false;
                if (activity.queueBusy || activity.paused || !activity.ready
                        || activity.webView == null || activity.isDestroyed()) return;
                TokenFlag key = (TokenFlag) activity.keyEventQueue.pool.pollFirst();
                if (key == null) return;
                // Busy until the page has answered this key; the callback then drains the next one.
                activity.queueBusy = true;
                activity.webView.evaluateJavascript(
                        "window.BerryTV&&window.BerryTV.key(" + org.json.JSONObject.quote(key.token) + "," + key.enabled + ")",
                        new EvalResultCallback(activity, value));
                return;
            }
            default:
                return;
        }
    }
}
