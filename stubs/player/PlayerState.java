// Stand-in for Media3's PlaybackInfo under the readable name the app uses (library not served): state, period and timeline.
package player;

import source.PeriodId;

public final class PlayerState {
    public final int state;
    public final PeriodId periodId;
    public final PlaylistTimeline timeline;
    public final long positionMs;

    public PlayerState(int state, PeriodId periodId, PlaylistTimeline timeline, long positionMs) {
        this.state = state;
        this.periodId = periodId;
        this.timeline = timeline;
        this.positionMs = positionMs;
    }
}
