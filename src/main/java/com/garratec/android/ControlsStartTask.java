package com.garratec.android;

import android.view.View;

import com.garratec.tv.R;

/**
 * Merged app task. Kind 4 is the start task PlayerControlsController posts from its constructor:
 * it runs on the main looper after the caller has finished setting the controller up, shows the
 * controls and puts focus on play/pause.
 */
public final class ControlsStartTask implements Runnable {
    public final int kind;
    public final Object target;

    public ControlsStartTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                PlayerControlsController controls = (PlayerControlsController) target;
                View playPause = controls.view.findViewById(R.id.exo_play_pause);
                controls.view.showController();
                playPause.requestFocus();
                return;
            }
        }
    }
}
