// Stand-in for Media3's DefaultHlsDataSourceFactory (library not served): the upstream DataSource.Factory it wraps.
package cache;

public class FactoryHolder {
    public Object upstreamFactory;

    public FactoryHolder(Object upstreamFactory) {
        this.upstreamFactory = upstreamFactory;
    }
}
