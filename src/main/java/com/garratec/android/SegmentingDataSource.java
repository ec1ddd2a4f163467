package com.garratec.android;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * HiDRM data source over the stream's own source. Each response is read whole, then the manifest
 * (the stream URL itself) passes PlayerUtils.sanitizeDashManifest, a representation's
 * "<rep>/init.mp4" is registered with the segmenter (stored for re-registration after a new
 * licence) and served as is, and its "<rep>/seg-N.m4s" segments are decrypted. Anything else is refused.
 */
public final class SegmentingDataSource implements DataSource {
    /** The manifest cap of sanitizeDashManifest and the segment cap of HiDrmSegmenter. */
    public static final int MAX_MANIFEST_BYTES = 1 << 20;
    public static final int MAX_SEGMENT_BYTES = 1 << 22;

    public final DataSource upstream;
    public final HiDrmSegmenter segmenter;
    public final String streamUrl;
    private Uri uri;
    private byte[] data;
    private int position;

    public SegmentingDataSource(DataSource upstream, HiDrmSegmenter segmenter, String streamUrl) {
        this.upstream = upstream;
        this.segmenter = segmenter;
        this.streamUrl = streamUrl;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        boolean manifest = dataSpec.uri.toString().equals(streamUrl);
        List<String> segments = dataSpec.uri.getPathSegments();
        String name = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        String representation = segments.size() < 2 ? "" : segments.get(segments.size() - 2);
        boolean init = "init.mp4".equals(name);
        boolean media = name.matches("seg-[0-9]{1,9}\\.m4s");
        if (!manifest && (representation.isEmpty() || !init && !media)) {
            throw new IOException("Recurso HiDRM nao permitido.");
        }
        byte[] body = readAll(dataSpec, manifest ? MAX_MANIFEST_BYTES : MAX_SEGMENT_BYTES);
        if (manifest) {
            data = PlayerUtils.sanitizeDashManifest(body);
        } else if (init) {
            // Registering the init segment returns its track key, which is wiped at once; the init
            // segment itself is served as received.
            Arrays.fill(segmenter.decrypt(representation, body, true), (byte) 0);
            data = body;
        } else {
            data = segmenter.decrypt(representation, body, false);
        }
        uri = dataSpec.uri;
        position = (int) Math.min(data.length, Math.max(0, dataSpec.position));
        long available = data.length - position;
        return dataSpec.length == C.LENGTH_UNSET ? available : Math.min(available, dataSpec.length);
    }

    private byte[] readAll(DataSpec dataSpec, int cap) throws IOException {
        try {
            upstream.open(dataSpec.buildUpon().setPosition(0).setLength(C.LENGTH_UNSET).build());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = upstream.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                if (out.size() + read > cap) {
                    throw new IOException("Resposta HiDRM muito grande.");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            upstream.close();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (data == null || position >= data.length) {
            return C.RESULT_END_OF_INPUT;
        }
        int count = Math.min(length, data.length - position);
        System.arraycopy(data, position, buffer, offset, count);
        position += count;
        return count;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        data = null;
        uri = null;
        position = 0;
    }
}
