// Stand-in for Media3's androidx.media3.datasource.DataSourceBitmapLoader (library not served): only the members this app reads.
package androidx.media3.datasource;

import android.graphics.BitmapFactory;

public final class DataSourceBitmapLoader {
    public final DataSource.Factory dataSourceFactory;
    public final BitmapFactory.Options options;

    public DataSourceBitmapLoader(DataSource.Factory dataSourceFactory, BitmapFactory.Options options) {
        this.dataSourceFactory = dataSourceFactory;
        this.options = options;
    }
}
