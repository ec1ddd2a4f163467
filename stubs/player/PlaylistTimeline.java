// Stand-in for Media3's PlaylistTimeline under the readable name the app uses (library not served): one window per source.
package player;

import java.util.ArrayList;
import java.util.List;
import mediasource.ShuffleOrder;

public final class PlaylistTimeline {
    public static final PlaylistTimeline EMPTY = new PlaylistTimeline(new ArrayList<>(), null);
    public final List<SourceSnapshot> snapshots;
    public final ShuffleOrder shuffleOrder;
    public final int windowCount;

    @SuppressWarnings("unchecked")
    public PlaylistTimeline(List snapshots, ShuffleOrder shuffleOrder) {
        this.snapshots = new ArrayList<>(snapshots);
        this.shuffleOrder = shuffleOrder;
        this.windowCount = this.snapshots.size();
    }

    public boolean isEmpty() {
        return windowCount == 0;
    }

    /** The first window index (in shuffle order when asked), or -1 for an empty timeline. */
    public int firstIndex(boolean shuffleEnabled) {
        if (isEmpty()) return -1;
        return shuffleEnabled && shuffleOrder != null ? shuffleOrder.getFirstIndex() : 0;
    }
}
