/*
 * Runs one of two blocking loads chosen by kind. For kind 0 it fetches artwork bytes over HTTP for
 * a TvArtworkLoader, bounded by its permits, size checks and memory cache, then scales them to
 * WebP. For any other kind it reads a Uri fully through a media3 data source and decodes it into a
 * bitmap. The owner and request fields are cast to the types the chosen branch expects, so they
 * must match kind or call throws ClassCastException.
 */
package com.garratec.android;

import android.net.Uri;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import androidx.media3.common.util.BitmapUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceBitmapLoader;
import androidx.media3.datasource.DataSpec;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class ArtworkLoadCallable implements Callable {
    public final int kind;
    public final Object owner;
    public final Object request;

    public ArtworkLoadCallable(Object owner, Object request, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final Object call() throws IOException, InterruptedException {
        switch (kind) {
            case 0: {
                TvArtworkLoader loader = (TvArtworkLoader) owner;
                ArtworkRequest req = (ArtworkRequest) request;
                // The download permit is taken before the try, so a 12-second timeout throws
                // without reaching the finally that would release a permit never acquired.
                if (!loader.downloadPermits.tryAcquire(12, TimeUnit.SECONDS))
                    throw new IOException("Artwork loader busy");
                // The caller's priority is saved so the finally can restore it; otherwise a reused
                // thread would stay at background priority.
                int priority = Process.getThreadPriority(Process.myTid());
                boolean decoding = false;
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    if (loader.closed) throw new IOException("Artwork closed");
                    // A cached entry already holds scaled bytes, so it is returned with no network
                    // or decode work.
                    byte[] bytes = (byte[]) loader.memoryCache.get(req.cacheKey());
                    if (bytes != null) return bytes;
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(req.url);
                    requestBuilder.header("User-Agent", "BerryAndroid/1.0.3");
                    requestBuilder.header("Accept", "image/webp,image/png,image/jpeg,image/gif");
                    Request httpRequest = requestBuilder.build();
                    Call call = loader.httpClient.newCall(httpRequest);
                    // The whole call, from connect through body read, is limited to 12 seconds.
                    call.timeout().timeout(12L, TimeUnit.SECONDS);
                    try (Response response = call.execute()) {
                        String contentType = response.header("Content-Type");
                        // Parameters after the first semicolon are dropped, so "image/png; q=1"
                        // becomes "image/png"; a missing header becomes an empty string and fails
                        // the type check.
                        String mime = (contentType != null ? contentType : "").split(";", 2)[0].trim();
                        // A body of unknown length reports -1 and passes the length test; the same
                        // 8 MiB limit is then enforced by LimitedArtworkStream while reading.
                        if (!response.isSuccessful() || response.body() == null
                                || !mime.matches("image/(?:jpeg|png|webp|gif)")
                                || response.body().contentLength() > 8388608L)
                            throw new IOException("Artwork unavailable");
                        try (LimitedArtworkStream input = new LimitedArtworkStream(response, call,
                                new RemoveFromSetConsumer(loader.inFlightKeys)); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            // The stream is registered as in flight so it can be closed from
                            // outside, and its close callback removes it again; the closed check
                            // after registering stops a download if the loader closed in between.
                            loader.inFlightKeys.add(input);
                            if (loader.closed) throw new IOException("Artwork closed");
                            byte[] chunk = new byte[16_384];
                            int read;
                            while ((read = input.read(chunk)) != -1)
                                output.write(chunk, 0, read);
                            bytes = output.toByteArray();
                        }
                    }
                    // Decoding is serialized by a separate lock taken only after the download, and
                    // the flag records that it was acquired so the finally releases only what was
                    // taken.
                    if (!loader.decodeLock.tryAcquire(12, TimeUnit.SECONDS))
                        throw new IOException("Artwork decoder busy");
                    decoding = true;
                    bytes = TvArtworkLoader.scaleToWebp(bytes, req);
                    // A close during decoding discards the result instead of caching it.
                    if (loader.closed) throw new IOException("Artwork closed");
                    loader.memoryCache.put(req.cacheKey(), bytes);
                    return bytes;
                } finally {
                    Process.setThreadPriority(priority);
                    if (decoding) loader.decodeLock.release();
                    loader.downloadPermits.release();
                }
            }
            default: {
                DataSourceBitmapLoader decodeRequest = (DataSourceBitmapLoader) owner;
                Uri uri = (Uri) request;
                DataSource source = decodeRequest.dataSourceFactory.createDataSource();
                try {
                    DataSpec spec = new DataSpec(uri);
                    source.open(spec);
                    // The buffer starts at 1024 bytes and doubles when full, so 3000 bytes grow it
                    // from 1024 to 2048 to 4096; growing before each read keeps the requested
                    // length above zero.
                    byte[] data = new byte[1024];
                    int offset = 0;
                    int chunkSize = 0;
                    do {
                        if (offset == data.length)
                            data = Arrays.copyOf(data, data.length * 2);
                        chunkSize = source.read(data, offset, data.length - offset);
                        if (chunkSize != -1) offset += chunkSize;
                    } while (chunkSize != -1);
                    // The array is trimmed to the bytes actually read before decoding.
                    byte[] copy = Arrays.copyOf(data, offset);
                    return BitmapUtil.decode(copy, copy.length, decodeRequest.options);
                } finally {
                    // The source is closed even when open or read throws.
                    source.close();
                }
            }
        }
    }
}
