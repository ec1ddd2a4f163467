// Stand-in for Media3's ExoPlayerImpl.ComponentListener (library not served): the player's listener for its components; holds the player.
package player;

import session.SessionHolder;

public class ComponentListener implements SessionHolder {
    public PlayerImpl player;

    public ComponentListener(PlayerImpl player) {
        this.player = player;
    }
}
