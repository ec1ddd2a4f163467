/*
 * Receives the result of a WebView script evaluation and ignores the returned string. If the
 * callback's request id still matches the activity's generation, it clears queueBusy and schedules
 * the next queue drain.
 */
package com.garratec.android;

import android.webkit.ValueCallback;

public final class EvalResultCallback implements ValueCallback<String> {
    public final TvShellActivity activity;
    public final int requestId;

    public EvalResultCallback(TvShellActivity activity, int requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final void onReceiveValue(String str) {
        TvShellActivity activity = this.activity;
        int generation = activity.generation;
        // A callback from an earlier generation returns here without touching queueBusy, so it
        // cannot release the busy flag held by a newer request.
        if (requestId != generation) {
            return;
        }
        activity.queueBusy = false;
        activity.scheduleQueueDrain();
    }
}
