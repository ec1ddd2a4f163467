/*
 * Defers one UI action on a stored target: kind 0 requests focus on a TextView, kind 1 dismisses a
 * Dialog, and any other kind dismisses a SheetDialog. The target must be of the type its kind
 * expects, or the cast throws.
 */
package com.garratec.android;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import sheet.SheetDialog;

public final class TaskRunnable implements Runnable {
    public final int kind; public final KeyEvent.Callback target;

    public TaskRunnable(KeyEvent.Callback target, int kind) {
        this.kind = kind; this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 ->
                    ((TextView) target).requestFocus();
            case 1 ->
                    ((Dialog) target).dismiss();
            default -> ((SheetDialog) target).dismiss();

        }
    }
}
