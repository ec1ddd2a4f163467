// Stand-in for Media3's MediaSourceList.MediaSourceHolder under the readable name the app uses (library not served).
package player;

import mediasource.MediaSourceBase;
import mediasource.PlayableSource;

public final class SourceHolder {
    public final Object uid = new Object();
    public final PlayableSource source;

    public SourceHolder(MediaSourceBase source, boolean lazyPreparation) {
        this.source = new PlayableSource(source, lazyPreparation);
    }
}
