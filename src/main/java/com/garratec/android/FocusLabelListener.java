/*
 * Shows the focused view's content description in the player controls' shared focus label, centred
 * horizontally on that view. The label is cleared when focus leaves.
 */
package com.garratec.android;

import android.view.View;
import android.widget.TextView;

import com.garratec.tv.R;

public final class FocusLabelListener implements View.OnFocusChangeListener {
    public final PlayerControlsController controls;

    public FocusLabelListener(PlayerControlsController controls) {
        this.controls = controls;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        TextView textView = controls.view.findViewById(R.id.berry_player_focus_label);
        if (!hasFocus) {
            textView.setText("");
            return;
        }
        textView.setText(view.getContentDescription());
        // The label's centre is placed on the view's centre. For example, view x 100, view width
        // 80 and label width 60 give 100 + 40 - 30 = 110.
        textView.setTranslationX((view.getX() + (view.getWidth() / 2f)) - (textView.getWidth() / 2f));
    }
}
