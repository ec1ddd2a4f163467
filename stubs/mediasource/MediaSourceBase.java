// Stand-in for Media3's BaseMediaSource under the readable name the app uses (library not served): an item and how to load it.
package mediasource;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;

public class MediaSourceBase {
    public final MediaItem mediaItem;
    public final DataSource.Factory dataSourceFactory;
    public final DefaultDrmSessionManagerProvider drmSessionProvider;

    public MediaSourceBase(MediaItem mediaItem, DataSource.Factory dataSourceFactory, DefaultDrmSessionManagerProvider drmSessionProvider) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.drmSessionProvider = drmSessionProvider;
    }
}
