/*
 * Adapts a Runnable to a view click listener. Kinds 0 to 2 run it directly, and any other kind
 * runs it as a TaskRunnable.
 */
package com.garratec.android;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Runnable listener;

    public ClickDispatcher(int kind, Runnable listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0, 1, 2: listener.run(); break;
            // For a kind outside 0 to 2, listener must be a TaskRunnable, or the cast throws
            // ClassCastException when the view is clicked.
            default: (         (TaskRunnable) listener).run(); break;
        }
    }
}
