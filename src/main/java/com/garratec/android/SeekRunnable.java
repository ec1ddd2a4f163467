/*
 * Pages the episode list in steps of 20. Kind 0 rebuilds it from position + 20, and any other kind
 * from position - 20, clamped at 0. Both then collapse the controls.
 */
package com.garratec.android;

public final class SeekRunnable implements Runnable {
    public final PlayerControlsController controls; public final int kind, position;

    public SeekRunnable(PlayerControlsController controls, int position, int kind) {
        this.kind = kind; this.controls = controls; this.position = position;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // The forward step has no upper clamp, and the clamping below applies only to the
                // backward kind.
                int next = position + 20;
                PlayerControlsController controls = this.controls;
                controls.buildEpisodeList(next);
                controls.collapseControls();
                return;
            }
            default: {
                PlayerControlsController controls = this.controls;
                int previous = position - 20;
                // For example, position 10 gives -10, which is clamped so the list is rebuilt from
                // 0.
                int safePrevious = Math.max(0, previous);
                controls.buildEpisodeList(safePrevious);
                controls.collapseControls();
                return;
            }
        }
    }
}
