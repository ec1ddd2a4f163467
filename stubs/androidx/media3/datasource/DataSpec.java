// Stand-in for Media3's androidx.media3.datasource.DataSpec (library not served): only the members this app calls.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DataSpec {
    public static final int HTTP_METHOD_GET = 1;
    public static final int HTTP_METHOD_POST = 2;
    public final Uri uri;
    public final int httpMethod;
    public final byte[] httpBody;
    public final Map<String, String> httpRequestHeaders;
    public final long position;
    public final long length;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET);
    }

    public DataSpec(Uri uri, long position, long length) {
        this(uri, HTTP_METHOD_GET, null, Collections.emptyMap(), position, length);
    }

    /**
     * Checks nothing, while Media3 throws IllegalArgumentException for a negative position or a
     * length that is neither positive nor C.LENGTH_UNSET.
     */
    private DataSpec(Uri uri, int httpMethod, byte[] httpBody, Map<String, String> headers, long position, long length) {
        this.uri = uri;
        this.httpMethod = httpMethod;
        this.httpBody = httpBody;
        this.httpRequestHeaders = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        this.position = position;
        this.length = length;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public DataSpec withRequestHeaders(Map<String, String> headers) {
        return buildUpon().setHttpRequestHeaders(headers).build();
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + position + ", " + length + "]";
    }

    public static final class Builder {
        private Uri uri;
        private int httpMethod = HTTP_METHOD_GET;
        private byte[] httpBody;
        private Map<String, String> headers = Collections.emptyMap();
        private long position;
        private long length = C.LENGTH_UNSET;

        public Builder() {}

        private Builder(DataSpec spec) {
            uri = spec.uri; httpMethod = spec.httpMethod; httpBody = spec.httpBody; headers = spec.httpRequestHeaders;
            position = spec.position; length = spec.length;
        }

        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setHttpMethod(int httpMethod) { this.httpMethod = httpMethod; return this; }
        public Builder setHttpBody(byte[] body) { this.httpBody = body; return this; }
        public Builder setHttpRequestHeaders(Map<String, String> headers) { this.headers = headers; return this; }
        public Builder setPosition(long position) { this.position = position; return this; }
        public Builder setLength(long length) { this.length = length; return this; }
        public DataSpec build() { return new DataSpec(uri, httpMethod, httpBody, headers, position, length); }
    }
}
