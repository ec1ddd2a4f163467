package com.garratec.android;

import android.net.Uri;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Kind 0 downloads, scales and caches artwork for a TvArtworkLoader; any other kind reads a URI
 * fully and decodes it.
 */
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
                // Waits up to 12 s for a download permit; once acquired, the finally block
                // releases it on every exit.
                if (!loader.downloadPermits.tryAcquire(12, TimeUnit.SECONDS))
                    throw new IOException("Artwork loader busy");
                // The caller's thread priority is restored in finally.
                int priority = Process.getThreadPriority(Process.myTid());
                boolean decoding = false;
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    // closed is rechecked after each blocking step so a loader closed meanwhile
                    // neither gets nor caches a result.
                    if (loader.closed) throw new IOException("Artwork closed");
                    byte[] bytes = (byte[]) loader.memoryCache.get(req.cacheKey());
                    if (bytes != null) return bytes;
                    h0.b_2 requestBuilder = new h0.b_2();
                    requestBuilder.r(req.url);
                    requestBuilder.l("User-Agent", "BerryAndroid/1.0.3");
                    requestBuilder.l("Accept", "image/webp,image/png,image/jpeg,image/gif");
                    h7.z_2 httpRequest = requestBuilder.b();
                    l7.i_2 call = new l7.i_2(loader.httpClient, httpRequest);
                    call.q.g(12L, TimeUnit.SECONDS);
                    try (h7.c0_2 response = call.e()) {
                        String contentType = response.s.a("Content-Type");
                        // Parameters after ';' are dropped, so "image/png; charset=x" still
                        // matches.
                        String mime = (contentType != null ? contentType : "").split(";", 2)[0].trim();
                        // Only the four listed image types and at most 8388608 bytes (8 MiB) pass;
                        // the stream below still caps bytes actually read.
                        if (!response.n() || response.t == null
                                || !mime.matches("image/(?:jpeg|png|webp|gif)")
                                || response.t.m() > 8388608L)
                            throw new IOException("Artwork unavailable");
                        try (LimitedArtworkStream input = new LimitedArtworkStream(response, call,
                                new RemoveFromSetConsumer(loader.inFlightKeys)); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            // Registered so the loader can close an in-flight stream; the stream's
                            // close callback removes it again.
                            loader.inFlightKeys.add(input);
                            if (loader.closed) throw new IOException("Artwork closed");
                            byte[] chunk = new byte[16_384];
                            int read;
                            while ((read = input.read(chunk)) != -1)
                                output.write(chunk, 0, read);
                            bytes = output.toByteArray();
                        }
                    }
                    // Decoding has its own 12 s gate; decoding marks that it was acquired, so
                    // finally releases it only then.
                    if (!loader.decodeLock.tryAcquire(12, TimeUnit.SECONDS))
                        throw new IOException("Artwork decoder busy");
                    decoding = true;
                    bytes = TvArtworkLoader.scaleToWebp(bytes, req);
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
                h1.i_2 decodeRequest = (h1.i_2) owner;
                Uri uri = (Uri) request;
                h1.n_2 source = (h1.n_2) decodeRequest.b.g();
                try {
                    h1.m_2 spec = new h1.m_2(uri);
                    source.v(spec);
                    byte[] data = new byte[1024];
                    int offset = 0;
                    int chunkSize = 0;
                    do {
                        // The buffer doubles when full (1024, 2048, 4096, ...) and is trimmed to
                        // the bytes read.
                        if (offset == data.length)
                            data = Arrays.copyOf(data, data.length * 2);
                        chunkSize = source.read(data, offset, data.length - offset);
                        if (chunkSize != -1) offset += chunkSize;
                    } while (chunkSize != -1);
                    byte[] copy = Arrays.copyOf(data, offset);
                    return q7.d_2.n(copy, copy.length, decodeRequest.c);
                } finally {
                    // The source is closed even if reading or decoding fails.
                    source.close();
                }
            }
        }
    }
}
