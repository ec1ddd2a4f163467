// Stand-in for Media3's androidx.media3.datasource.DefaultDataSource (library not served): http(s) goes to the upstream source.
// Its factory is datasource.DataSourceFactory (kind 0), the readable name the app uses.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;
import java.io.IOException;

public final class DefaultDataSource implements DataSource {
    private final DataSource upstream;
    private DataSource opened;

    public DefaultDataSource(Context context, DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // Any other scheme fails here, while Media3 also opens file, asset, content, data and raw
        // URIs.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IOException("Unsupported scheme: " + scheme);
        }
        opened = upstream;
        return upstream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return opened.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return opened == null ? null : opened.getUri();
    }

    @Override
    public void close() throws IOException {
        if (opened != null) {
            try {
                opened.close();
            } finally {
                opened = null;
            }
        }
    }
}
