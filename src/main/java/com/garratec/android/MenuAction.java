package com.garratec.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * Action values 0 to 3 pick audio, subtitles, the playback options menu and case 3. Any other
 * value collapses the controls.
 */
public final class MenuAction implements Runnable {
    public final int action;
    public final PlayerController state;

    public MenuAction(PlayerController state, int action) {
        this.action = action;
        this.state = state;
    }

    @Override
    public final void run() {
        final PlayerController state = this.state;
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
                // The order must match the index checks in OptionsMenuListener.accept.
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
                c1.i_2 player = (c1.i_2) state.player;
                player.k(5, 0L);
                l1.c0_2 wrapper = (l1.c0_2) player;
                wrapper.e0();
                wrapper.b0(1, true);
                break;
            default:
                state.collapseControls();
                break;
        }
    }
}
