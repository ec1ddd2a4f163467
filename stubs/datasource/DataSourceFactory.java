// Stand-in for Media3's DefaultDataSource.Factory (kind 0) and ResolvingDataSource.Factory (kind 1) under the readable
// name the app uses (library not served).
package datasource;

import android.content.Context;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import upstream.SourceFactory;

public final class DataSourceFactory implements SourceFactory {
    public final int kind;
    public final Context context;
    public final DataSource.Factory upstreamFactory;
    public final ResolvingDataSource.Resolver resolver;

    /** Kind 0: http(s) through the upstream factory. */
    public DataSourceFactory(Context context, DataSource.Factory upstreamFactory) {
        this.kind = 0;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.upstreamFactory = upstreamFactory;
        this.resolver = null;
    }

    /** Kind 1: each DataSpec goes through the resolver before the upstream opens it. */
    public DataSourceFactory(DataSource.Factory upstreamFactory, ResolvingDataSource.Resolver resolver, int kind) {
        this.kind = 1;
        this.context = null;
        this.upstreamFactory = upstreamFactory;
        this.resolver = resolver;
    }

    @Override
    public DataSource createDataSource() {
        return kind == 0 ? new DefaultDataSource(context, upstreamFactory.createDataSource())
                : new ResolvingDataSource(upstreamFactory.createDataSource(), resolver);
    }
}
