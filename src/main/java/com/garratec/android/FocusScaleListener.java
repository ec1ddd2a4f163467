/*
 * Enlarges a view to 102.5% of its size over 120 ms when it gains focus, and animates it back to
 * full size 1 when it loses focus.
 */
package com.garratec.android;

import android.view.View;

public final class FocusScaleListener implements View.OnFocusChangeListener {
    public FocusScaleListener() {}

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        float newValue = hasFocus ? 1.025f : 1f;
        view.animate().scaleX(newValue).scaleY(newValue).setDuration(120).start();
    }
}
