package com.garratec.android;

import android.view.View;
import android.view.WindowInsets;

/**
 * Window-insets policies chosen by kind. Kind 7 is the playback root: a full-bleed black frame
 * that takes no padding and consumes the system bars' insets.
 */
public final class InsetsPolicy implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsPolicy(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        switch (kind) {
            case 7:
                view.setPadding(0, 0, 0, 0);
                return insets.consumeSystemWindowInsets();
            default:
                return view.onApplyWindowInsets(insets);
        }
    }
}
