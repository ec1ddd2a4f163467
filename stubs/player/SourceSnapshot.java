// Stand-in for Media3's ExoPlayerImpl.MediaSourceHolderSnapshot under the readable name the app uses (library not served).
package player;

import mediasource.PlayableSource;

public final class SourceSnapshot {
    public final Object uid;
    public final PlayableSource source;

    public SourceSnapshot(Object uid, PlayableSource source) {
        this.uid = uid;
        this.source = source;
    }
}
