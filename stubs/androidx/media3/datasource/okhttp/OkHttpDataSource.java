// Stand-in for Media3's androidx.media3.datasource.okhttp.OkHttpDataSource (library not served): real GETs through OkHttp.
// Its factory is network.HttpDataSourceFactory, the readable name the app uses.
package androidx.media3.datasource.okhttp;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpDataSource implements HttpDataSource {
    private final Call.Factory callFactory;
    private final String userAgent;
    private final Map<String, String> defaultRequestProperties;
    private DataSpec dataSpec;
    private Response response;
    private InputStream stream;

    public OkHttpDataSource(Call.Factory callFactory, String userAgent, Map<String, String> defaultRequestProperties) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        // Media3 also sends Accept-Encoding: identity unless the spec allows gzip, which this stub
        // never does.
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        for (Map.Entry<String, String> e : defaultRequestProperties.entrySet()) builder.header(e.getKey(), e.getValue());
        for (Map.Entry<String, String> e : dataSpec.httpRequestHeaders.entrySet()) builder.header(e.getKey(), e.getValue());
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            builder.header("Range", "bytes=" + dataSpec.position + "-"
                    + (dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1)));
        }
        if (userAgent != null) builder.header("User-Agent", userAgent);
        if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
            builder.post(RequestBody.create(dataSpec.httpBody == null ? new byte[0] : dataSpec.httpBody));
        }
        Response r;
        try {
            r = callFactory.newCall(builder.build()).execute();
        } catch (InterruptedIOException e) {
            throw new HttpDataSourceException("Timeout", e, dataSpec, 2002);
        } catch (IOException e) {
            throw new HttpDataSourceException("Connection failed", e, dataSpec, 2001);
        }
        if (!r.isSuccessful()) {
            Map<String, List<String>> headers = r.headers().toMultimap();
            byte[] body;
            try (ResponseBody rb = r.body()) {
                body = rb == null ? new byte[0] : rb.bytes();
            } catch (IOException e) {
                body = new byte[0];
            }
            r.close();
            throw new InvalidResponseCodeException(r.code(), r.message(), null, headers, dataSpec, body);
        }
        response = r;
        ResponseBody body = r.body();
        stream = body.byteStream();
        long contentLength = body.contentLength();
        // A 200 reply that ignores the Range header is read from byte 0 here, while Media3 skips
        // the first position bytes itself.
        return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : contentLength >= 0 ? contentLength : C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        try {
            // Reads past the spec's length until the stream ends, while Media3 stops after length
            // bytes and returns C.RESULT_END_OF_INPUT.
            return stream.read(buffer, offset, length);
        } catch (SocketTimeoutException e) {
            throw new HttpDataSourceException("Timeout", e, dataSpec, 2002);
        }
    }

    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public void close() {
        if (response != null) {
            response.close();
            response = null;
            stream = null;
        }
    }
}
