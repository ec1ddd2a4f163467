/*
 * A Runnable bound to one control-menu entry by an action number. Numbers 0 and 1 open the audio
 * or subtitle track dialog. Number 2 shows a playback submenu whose choice goes to
 * OptionsMenuListener, 3 replays from the start, and any other number collapses the controls.
 */
package com.garratec.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public final class MenuAction implements Runnable {
    public final int action;
    public final PlayerControlsController state;

    public MenuAction(PlayerControlsController state, int action) {
        this.action = action;
        this.state = state;
    }

    @Override
    public final void run() {
        final PlayerControlsController state = this.state;
        switch (action) {
            case 0:
                // 1 = audio track type
                PlayerUtils.showTrackDialog(state.activity, state.player, 1);
                break;
            case 1:
                // 3 = text (subtitle) track type
                PlayerUtils.showTrackDialog(state.activity, state.player, 3);
                break;
            case 2: {
                // The item order fixes indices 0, 1 and 2, which OptionsMenuListener maps to
                // quality, speed and aspect.
                String[] items = {"Qualidade", "Velocidade", "Proporcao"};
                ArrayList<String> itemList = new ArrayList<>(3);
                for (String item : items) {
                    itemList.add(Objects.requireNonNull(item));
                }
                PlayerUtils.showOptionsDialog(state.activity, "Reproducao",
                        Collections.unmodifiableList(itemList),
                        -1, new OptionsMenuListener(state));
                break;
            }
            case 3:
                // Seeking to 0 and then setting play-when-ready restarts playback from the
                // beginning.
                state.player.seekTo(0L);
                state.player.setPlayWhenReady(true);
                break;
            default:
                state.collapseControls();
                break;
        }
    }
}
