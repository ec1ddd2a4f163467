package com.garratec.android;

import androidx.media3.exoplayer.ExoPlayer;

import app.task.n_2;
import app.task.o_2;
import c1.n1_2;
import c1.r1_2;

/**
 * Builds parameters from the player's current ones through n_2. It pins one track of trackGroup at
 * windowIndex and applies the result with W.
 */
public final class TrackOverrideAction implements Runnable {
    public final ExoPlayer player;
    public final int windowIndex;
    public final r1_2 trackGroup;
    public final int trackIndex;

    public TrackOverrideAction(ExoPlayer player, int windowIndex, r1_2 trackGroup, int trackIndex) {
        this.player = player;
        this.windowIndex = windowIndex;
        this.trackGroup = trackGroup;
        this.trackIndex = trackIndex;
    }

    @Override
    public final void run() {
        l1.c0_2 player = (l1.c0_2) this.player;
        o_2 tracks = ((o_2) player.I());
        n_2 builder = new n_2(tracks);
        builder.l(this.windowIndex, false);
        int index = this.windowIndex;
        builder.b(index);
        builder.f(new n1_2(
                trackGroup.b,
                b6.l0_2.n(trackIndex)
        ));
        player.W(builder.a());
    }
}
