// Stand-in for Glide's GlideSupplier<ConnectivityManager> (library not served): a marker.
package support;

public interface ReleaseHandle {
}
