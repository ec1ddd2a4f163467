// Stand-in for Media3's OkHttpDataSource.Factory under the readable name the app uses (library not served): its
// sources make real requests through the OkHttp client given.
package network;

import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import java.util.Collections;
import okhttp3.Call;

public final class HttpDataSourceFactory implements HttpDataSource.Factory {
    public final Call.Factory client;
    public String userAgent;

    public HttpDataSourceFactory(Call.Factory client) {
        this.client = client;
    }

    @Override
    public OkHttpDataSource createDataSource() {
        return new OkHttpDataSource(client, userAgent, Collections.emptyMap());
    }
}
