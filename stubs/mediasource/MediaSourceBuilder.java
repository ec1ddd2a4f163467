// Stand-in for Media3's DefaultMediaSourceFactory under the readable name the app uses (library not served): keeps the
// DataSource.Factory the player loads through.
package mediasource;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import extract.ExtractorSource;

public final class MediaSourceBuilder {
    public final DataSource.Factory dataSourceFactory;
    public final ExtractorSource extractorsFactory;
    public Object subtitleParserFactory;
    public DefaultDrmSessionManagerProvider drmSessionProvider;

    public MediaSourceBuilder(DataSource.Factory dataSourceFactory, ExtractorSource extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    public MediaSourceBuilder setSubtitleParserFactory(Object subtitleParserFactory) {
        this.subtitleParserFactory = subtitleParserFactory;
        return this;
    }

    public MediaSourceBuilder setDrmSessionProvider(DefaultDrmSessionManagerProvider drmSessionProvider) {
        this.drmSessionProvider = drmSessionProvider;
        return this;
    }

    public MediaSourceBase createSource(MediaItem mediaItem) {
        // This stub wraps any item as given and ignores the extractors and subtitle parser, unlike
        // Media3, which picks a source type from the item's URI.
        return new MediaSourceBase(mediaItem, dataSourceFactory, drmSessionProvider);
    }
}
