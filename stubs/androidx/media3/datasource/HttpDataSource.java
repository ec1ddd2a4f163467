// Stand-in for Media3's androidx.media3.datasource.HttpDataSource (library not served): only the members this app calls.
package androidx.media3.datasource;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }

    class HttpDataSourceException extends DataSourceException {
        public final DataSpec dataSpec;

        /**
         * Unlike Media3's HttpDataSourceException, this stub keeps no open, read or close type; it
         * takes only the message, cause, spec and error code.
         */
        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec, int reason) {
            super(message, cause, reason);
            this.dataSpec = dataSpec;
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;
        public final String responseMessage;
        public final Map<String, List<String>> headerFields;
        public final byte[] responseBody;

        public InvalidResponseCodeException(int responseCode, String responseMessage, IOException cause,
                Map<String, List<String>> headerFields, DataSpec dataSpec, byte[] responseBody) {
            super("Response code: " + responseCode, cause, dataSpec, 2004);
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.headerFields = headerFields;
            this.responseBody = responseBody;
        }
    }
}
