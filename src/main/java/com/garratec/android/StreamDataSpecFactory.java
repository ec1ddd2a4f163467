package com.garratec.android;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.ResolvingDataSource;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request gate for the stream's data source (manifest, segments, subtitle fonts). Only https is
 * opened. Caller context, provider and credential headers (HeaderFilterPredicate kind 1) are always
 * dropped; on the stream's own site the context token goes out as x-berry-context, and elsewhere only
 * the Range header (kind 0) is kept.
 */
public final class StreamDataSpecFactory implements ResolvingDataSource.Resolver {
    public final String streamUrl;
    public final String contextToken;
    public final int kind;

    public StreamDataSpecFactory(String streamUrl, String contextToken, int kind) {
        this.streamUrl = streamUrl;
        this.contextToken = contextToken;
        this.kind = kind;
    }

    @Override
    public DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException {
        String url = dataSpec.uri.toString();
        if (!PlayerUtils.isHttpsUrl(url)) {
            throw new IOException("Only https media requests are allowed");
        }
        boolean sameSite = PlayerUtils.isSameSiteHost(url, streamUrl);
        HeaderFilterPredicate credentials = new HeaderFilterPredicate(1);
        HeaderFilterPredicate range = new HeaderFilterPredicate(0);
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
            if (!credentials.test(header.getKey()) && (sameSite || range.test(header.getKey()))) {
                headers.put(header.getKey(), header.getValue());
            }
        }
        if (sameSite && contextToken != null && !contextToken.isEmpty()) {
            headers.put("x-berry-context", contextToken);
        }
        return dataSpec.withRequestHeaders(headers);
    }
}
