// Stand-in for a Media3 UI runnable holder (library not served): the controls it refreshes.
package playback;

import controls.PlayerControls;

public class PlaybackController {
    public PlayerControls delegate;
}
