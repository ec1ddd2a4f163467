package com.garratec.android;

import android.app.Dialog;

import java.util.function.IntConsumer;

/**
 * Merged app task. Kind 2 is the click action of an option row in PlayerUtils.showOptionsDialog:
 * it closes the list, then hands the row's index to the list's callback.
 */
public final class OptionRowClick implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final int index;

    public OptionRowClick(Object first, Object second, int index, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                ((Dialog) first).dismiss();
                ((IntConsumer) second).accept(index);
                return;
            }
        }
    }
}
