// Stand-in for Media3's androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider (library not served): keeps the licence HTTP factory.
package androidx.media3.exoplayer.drm;

import androidx.media3.datasource.DataSource;

public final class DefaultDrmSessionManagerProvider {
    public DataSource.Factory drmHttpDataSourceFactory;

    public void setDrmHttpDataSourceFactory(DataSource.Factory drmHttpDataSourceFactory) {
        this.drmHttpDataSourceFactory = drmHttpDataSourceFactory;
    }
}
