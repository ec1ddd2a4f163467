/*
 * Fetches, caches and serves artwork to a WebView as image/webp responses. An OkHttp client with a
 * disk cache and no redirects does the network work. load first checks an in-memory byte cache. It
 * then shares one FutureTask per cache key, so concurrent requests for the same image wait on one
 * fetch. close sets a flag that load checks last, cancels all work and closes the caches.
 */
package com.garratec.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public final class TvArtworkLoader implements AutoCloseable {
    /**
     * Largest accepted source width or height in pixels, checked before the full decode.
     */
    private static final long MAX_DIMENSION = 30000;
    private static final long MAX_PIXELS = 50000000L;
    /**
     * 8 MiB limit on artwork bytes in scaleToWebp. The same value, cast to int, sizes the memory
     * cache.
     */
    private static final long MAX_RESPONSE_BYTES = 8L * 1024 * 1024;
    /** Size of the HTTP disk cache under cacheDir/tv-artwork: 32 MiB. */
    private static final long MAX_DISK_CACHE_BYTES = 32L * 1024 * 1024;

    public final OkHttpClient httpClient;
    public final ConcurrentHashMap.KeySetView<Object, Boolean> inFlightKeys = ConcurrentHashMap.newKeySet();
    public final Semaphore decodeLock = new Semaphore(1, true);
    public final Semaphore downloadPermits = new Semaphore(2, true);
    /**
     * Maps each cache key to the task producing it. Whichever caller inserts first runs the task,
     * and the others wait on it.
     */
    public final ConcurrentHashMap<String, FutureTask<byte[]>> inFlight = new ConcurrentHashMap<>();
    public final ByteArrayLruCache memoryCache =
            new ByteArrayLruCache((int) MAX_RESPONSE_BYTES);

    /**
     * Volatile so a close on another thread is seen by load's final check.
     */
    public volatile boolean closed;

    public TvArtworkLoader(final TvShellActivity activity) {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cache(new Cache(new File(activity.getCacheDir(), "tv-artwork"), MAX_DISK_CACHE_BYTES));
        // Redirects stay off because isAllowedArtworkUrl checks only the requested URL, and a
        // redirect could lead to a host it never checked.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.readTimeout(20L, TimeUnit.SECONDS);
        // The 30 second call timeout bounds the whole call, including the connect and read phases
        // set above.
        builder.callTimeout(30L, TimeUnit.SECONDS);
        this.httpClient = builder.build();
    }

    /**
     * Accepts only https on the default port, with no user info, no fragment, one fixed host, and
     * a path under /media/, /images/, /uploads/ or /brand/ with something after it. The path may
     * not contain ".." or a backslash, while a query string is allowed. Malformed input makes
     * URI.create throw, and the method returns false.
     */
    public static boolean isAllowedArtworkUrl(final String url) {
        try {
            final URI uri = URI.create(url);
            if ("https".equals(uri.getScheme())
                    && uri.getPort() == -1
                    && uri.getUserInfo() == null
                    && uri.getFragment() == null
                    && "media.example".equals(uri.getHost())
                    && uri.getPath().matches("/(?:media|images|uploads|brand)/.+")
                    && !uri.getPath().contains("..")
                    && !uri.getPath().contains("\\")) {
                return true;
            }
        } catch (final RuntimeException ignored) {
        }
        return false;
    }

    public static byte[] scaleToWebp(final byte[] bytes, final ArtworkRequest request) throws IOException {
        if (bytes.length > MAX_RESPONSE_BYTES) {
            throw new IOException("Artwork exceeds size limit");
        }
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the size into bounds and allocates no pixels. If the bytes
        // are not an image, the size stays invalid and the check below rejects it.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        final int sourceWidth = bounds.outWidth;
        final int sourceHeight = bounds.outHeight;
        final int targetWidth = request.width;
        final int targetHeight = request.height;
        // Requests parsed without dimensions have size 0x0 and are rejected here. MAX_PIXELS uses
        // long multiplication so large sides cannot overflow int.
        if (targetWidth <= 0
                || targetHeight <= 0
                || sourceWidth <= 0
                || sourceHeight <= 0
                || sourceWidth > MAX_DIMENSION
                || sourceHeight > MAX_DIMENSION
                || (long) sourceWidth * sourceHeight > MAX_PIXELS) {
            throw new IOException("Invalid artwork pixel dimensions");
        }
        // Pick the power-of-two sample size that keeps the decode within twice the target size.
        int sampleSize = 1;
        // Example: a 4000x3000 source with a 320x180 target doubles the sample size 1→2→4→8→16. It
        // stops at 16, where the decode is 250x187 and both sides are within 640x360.
        while (sourceWidth / sampleSize > targetWidth * 2 || sourceHeight / sampleSize > targetHeight * 2) {
            sampleSize *= 2;
        }
        decodeOptions.inSampleSize = sampleSize;
        final Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
        if (decoded == null) {
            throw new IOException("Invalid artwork");
        }
        Bitmap scaled = null;
        try {
            // The scale is capped at 1.0, so artwork is only ever shrunk while keeping its aspect
            // ratio. Example: 250x187 toward 320x180 uses min(1.28, 0.9626) and gives 241x180.
            final double scale =
                    Math.min(
                            1.0,
                            Math.min(
                                    (double) targetWidth / decoded.getWidth(),
                                    (double) targetHeight / decoded.getHeight()));
            scaled =
                    Bitmap.createScaledBitmap(
                            decoded,
                            Math.max(1, (int) Math.round(decoded.getWidth() * scale)),
                            Math.max(1, (int) Math.round(decoded.getHeight() * scale)),
                            true);
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (!scaled.compress(Bitmap.CompressFormat.WEBP, 82, stream)) {
                throw new IOException("Artwork compression failed");
            }
            return stream.toByteArray();
        } finally {
            // createScaledBitmap can return the input bitmap itself when the size is unchanged.
            // This check keeps that bitmap from being recycled twice.
            if (scaled != null && scaled != decoded) {
                scaled.recycle();
            }
            decoded.recycle();
        }
    }

    @Override
    public void close() {
        // Setting the flag first makes any load that finishes during the shutdown below throw
        // instead of returning bytes.
        this.closed = true;
        this.inFlight
                .values()
                .forEach(
                        t -> {
                            // Passing true interrupts the threads running the tasks, and their
                            // waiting callers then get a cancellation exception.
                            t.cancel(true);
                        });
        this.httpClient.dispatcher().cancelAll();
        this.inFlightKeys.forEach(new CancelOrCloseConsumer(1));
        this.memoryCache.evictAll();
        final Cache cache = this.httpClient.cache();
        if (cache != null) {
            // Closing the disk cache is best effort, and an IOException here is ignored so the
            // rest of close has already run.
            try {
                cache.close();
            } catch (final IOException ignored) {
            }
        }
    }

    /** Headers for artwork streamed to the page unchanged (no Content-Length: the size is not known yet). */
    public static Map<String, String> streamHeaders() {
        return Map.of(
                "Cross-Origin-Resource-Policy",
                "cross-origin",
                "Cache-Control",
                "public, max-age=3600",
                "X-Content-Type-Options",
                "nosniff");
    }

    /**
     * A caller that inserts the task runs it on its own thread. Any failure inside the task comes
     * out of get as an ExecutionException. A caller that finds an existing task waits up to 15
     * seconds for it and otherwise gets a TimeoutException.
     */
    public WebResourceResponse load(final ArtworkRequest request)
            throws IOException, InterruptedException, ExecutionException, TimeoutException {
        byte[] output = (byte[]) this.memoryCache.get(request.cacheKey());
        if (output == null) {
            final FutureTask<byte[]> task = new FutureTask<>(new ArtworkLoadCallable(this, request, 0));
            final FutureTask<byte[]> current = this.inFlight.putIfAbsent(request.cacheKey(), task);
            if (current != null) {
                output = current.get(15, TimeUnit.SECONDS);
            } else {
                try {
                    task.run();
                    output = task.get();
                } finally {
                    // The two-argument remove deletes the entry only if it is still this task, so
                    // a newer task under the same key is left in place.
                    this.inFlight.remove(request.cacheKey(), task);
                }
            }
        }
        // Checked after the bytes are obtained, so a result that finishes after close is not
        // served.
        if (this.closed) {
            throw new IOException("Artwork closed");
        }
        // Unlike streamHeaders, the full byte array is in hand here, so Content-Length can be set.
        final Map<String, String> headers =
                Map.of(
                        "Cross-Origin-Resource-Policy",
                        "cross-origin",
                        "Cache-Control",
                        "public, max-age=3600",
                        "Content-Length",
                        String.valueOf(output.length),
                        "X-Content-Type-Options",
                        "nosniff");
        return new WebResourceResponse(
                "image/webp", null, 200, "OK", headers, new ByteArrayInputStream(output));
    }
}
