// Stand-in for Media3's MaskingMediaSource under the readable name the app uses (library not served): wraps one source.
package mediasource;

public final class PlayableSource extends MediaSourceBase {
    public final MediaSourceBase source;
    public final boolean lazyPreparation;

    public PlayableSource(MediaSourceBase source, boolean lazyPreparation) {
        super(source.mediaItem, source.dataSourceFactory, source.drmSessionProvider);
        this.source = source;
        this.lazyPreparation = lazyPreparation;
    }
}
