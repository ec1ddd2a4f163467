/*
 * A shared IntConsumer for option dialogs, where kind decides what first and second hold. Kind 0
 * sets the playback speed from a float array. Kind 1 sets the resize mode from an int array. Any
 * other kind runs a Runnable from a list and then an optional follow-up Runnable.
 */
package com.garratec.android;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.function.IntConsumer;

public final class SelectionCallback implements IntConsumer {
    public final int kind;
    public final Object first;
    public final Object second;

    public SelectionCallback(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void accept(int selectedIndex) {
        switch (kind) {
            case 0: {
                // The casts rely on the creator passing a controller and an array that match the
                // kind, as OptionsMenuListener does.
                PlayerControlsController state = (PlayerControlsController) first;
                float[] speeds = (float[]) second;
                ExoPlayer player = state.player;
                // selectedIndex must lie within the array. For example, index 3 of the speed list
                // gives 1.5f.
                float newSpeed = speeds[selectedIndex];
                // Only the first argument changes. The second is carried over from getPlaybackParameters().
                player.setPlaybackParameters(new PlaybackParameters(newSpeed, player.getPlaybackParameters().pitch));
                break;
            }
            case 1: {
                PlayerControlsController state = (PlayerControlsController) first;
                int[] modes = (int[]) second;
                state.view.setResizeMode(modes[selectedIndex]);
                break;
            }
            default: {
                ArrayList<Runnable> actions = (ArrayList<Runnable>) first;
                Runnable collapseTimer = (Runnable) second;
                // The chosen action runs before the follow-up. A null follow-up is skipped.
                actions.get(selectedIndex).run();
                if (collapseTimer != null) {
                    collapseTimer.run();
                }
                break;
            }
        }
    }
}
