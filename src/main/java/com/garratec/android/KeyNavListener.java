/*
 * Handles D-pad keys on the player controls. Kind 0 collapses the controls on Down, and any other
 * kind expands them on Up. Every other key returns false, so normal focus movement goes on.
 */
package com.garratec.android;

import android.view.KeyEvent;
import android.view.View;

public final class KeyNavListener implements View.OnKeyListener {
    public final PlayerControlsController controls;
    public final int kind;

    public KeyNavListener(PlayerControlsController controls, int kind) {
        this.kind = kind;
        this.controls = controls;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (kind) {
            case 0 -> {
                PlayerControlsController controls = this.controls;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // The key is consumed on both ACTION_DOWN and ACTION_UP, so neither reaches
                    // other views, but the controls change only once, on the down press.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        controls.collapseControls();
                    }
                    return true;
                }
                return false;
            }
            default -> {
                PlayerControlsController controls = this.controls;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        controls.expandControls();
                    }
                    return true;
                }
                return false;
            }
        }
    }
}
