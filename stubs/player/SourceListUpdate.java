// Stand-in for Media3's ExoPlayerImplInternal.MediaSourceListUpdateMessage under the readable name the app uses (library not served).
package player;

import java.util.List;
import mediasource.ShuffleOrder;

public final class SourceListUpdate {
    public final List<SourceHolder> holders;
    public final ShuffleOrder shuffleOrder;
    public final int windowIndex;
    public final long positionUs;

    @SuppressWarnings("unchecked")
    public SourceListUpdate(List holders, ShuffleOrder shuffleOrder, int windowIndex, long positionUs) {
        this.holders = holders;
        this.shuffleOrder = shuffleOrder;
        this.windowIndex = windowIndex;
        this.positionUs = positionUs;
    }
}
