// Stand-in for Media3's androidx.media3.datasource.ResolvingDataSource (library not served): resolves each DataSpec before opening.
// Its factory is datasource.DataSourceFactory (kind 1), the readable name the app uses.
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;

public final class ResolvingDataSource implements DataSource {
    public interface Resolver {
        DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException;

        default Uri resolveReportedUri(Uri uri) {
            return uri;
        }
    }

    private final DataSource upstream;
    private final Resolver resolver;
    private boolean upstreamOpened;

    public ResolvingDataSource(DataSource upstream, Resolver resolver) {
        this.upstream = upstream;
        this.resolver = resolver;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        DataSpec resolved = resolver.resolveDataSpec(dataSpec);
        upstreamOpened = true;
        return upstream.open(resolved);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return upstream.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        Uri uri = upstream.getUri();
        return uri == null ? null : resolver.resolveReportedUri(uri);
    }

    @Override
    public void close() throws IOException {
        if (upstreamOpened) {
            upstreamOpened = false;
            upstream.close();
        }
    }
}
