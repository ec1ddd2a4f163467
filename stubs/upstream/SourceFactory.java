// Stand-in for Media3's DataSource.Factory under the readable name the app uses (library not served).
package upstream;

import androidx.media3.datasource.DataSource;

public interface SourceFactory extends DataSource.Factory {
}
