/*
 * Checks what the shell's WebView client returns from shouldInterceptRequest for the page's
 * subresource requests: its own page assets, artwork fetched from a local server, and empty error
 * answers for what it refuses. Each test starts the server and a fresh harness, and the server is
 * stopped afterwards. Sized artwork comes back as WebP scaled to the requested size and is kept in
 * the loader's memory cache, while unsized artwork is streamed with its own type.
 */
package com.garratec.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/** Artwork and the page's assets: what TvWebViewClient answers for the page's subresource requests. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkProxyTest {
    /**
     * Artwork base address; requests under it count as artwork, while other hosts are left to the
     * WebView.
     */
    private static final String MEDIA = "https://media.example/images/";
    private ShellHarness harness;

    @Before
    public void start() throws Exception {
        StandInServer.start();
        // A fresh harness per test keeps the shell and its caches from carrying over between
        // cases.
        harness = new ShellHarness();
    }

    @After
    public void stop() {
        // Runs even when a test fails, so the server does not outlive its test.
        StandInServer.stop();
    }

    /**
     * Builds a plain non-main-frame GET with no headers and hands it to the client installed on
     * the shell's WebView; a null result means the request is left to the WebView.
     */
    private WebResourceResponse get(String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(harness.shell.webView).getWebViewClient().shouldInterceptRequest(harness.shell.webView, request);
    }

    /**
     * Reads the whole body; for a streamed answer, this is where a read failure shows up.
     */
    private static byte[] body(WebResourceResponse response) throws Exception {
        return response.getData().readAllBytes();
    }

    /**
     * Refused answers carry only a status and an empty body.
     */
    private void assertEmpty(int status, WebResourceResponse response) throws Exception {
        assertEquals(status, response.getStatusCode());
        assertEquals(0, body(response).length);
    }

    @Test
    public void pageAssetsAreServedAndOtherAssetUrlsBlocked() throws Exception {
        // The page is served as HTML; any other path on the assets host, and artwork over plain
        // http, get 403.
        WebResourceResponse page = get(ShellHarness.PAGE);
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(body(page), StandardCharsets.UTF_8).contains("BerryTV"));
        assertEmpty(403, get("https://appassets.androidplatform.net/res/raw/x.png"));
        assertEmpty(403, get("http://media.example/images/a.png"));
    }

    @Test
    public void sizedArtworkIsScaledToWebpAndCached() throws Exception {
        // The query parameters ask for 120x180.
        String url = MEDIA + "poster-a1.png?berry_tv_w=120&berry_tv_h=180";
        WebResourceResponse first = get(url);
        assertEquals(200, first.getStatusCode());
        assertEquals("image/webp", first.getMimeType());
        byte[] webp = body(first);
        // The length header equals the byte count of the encoded body.
        assertEquals(String.valueOf(webp.length), first.getResponseHeaders().get("Content-Length"));
        Bitmap scaled = BitmapFactory.decodeByteArray(webp, 0, webp.length);
        assertEquals(120, scaled.getWidth());                  // 240x360 source, downscaled keeping its ratio
        assertEquals(180, scaled.getHeight());

        // The encoded bytes are stored under the request's cache key.
        assertArrayEquals(webp, (byte[]) harness.shell.artworkLoader.memoryCache.get(ArtworkRequest.parse(url).cacheKey()));
        StandInServer.stop();                                  // the second answer comes from the memory cache
        WebResourceResponse second = get(url);
        assertEquals(200, second.getStatusCode());
        assertArrayEquals(webp, body(second));
    }

    @Test
    public void unsizedArtworkIsStreamed() throws Exception {
        // Without size parameters the image is not re-encoded: it keeps its PNG type and its 320
        // width, and carries the nosniff header.
        WebResourceResponse response = get(MEDIA + "banner-a1.png");
        assertEquals(200, response.getStatusCode());
        assertEquals("image/png", response.getMimeType());
        assertEquals("nosniff", response.getResponseHeaders().get("X-Content-Type-Options"));
        byte[] png = body(response);
        // Bytes 1 to 3 of a PNG file are the letters of its signature.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        assertEquals(320, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void badArtworkGetsTheEmpty404() throws Exception {
        assertNull(get("https://other.example/images/a.png"));   // not artwork: left to the WebView
        // Each of these is refused: width 2000, a missing height, a repeated height, and a path
        // longer than 4100 characters.
        assertEmpty(404, get(MEDIA + "a.png?berry_tv_w=2000&berry_tv_h=90"));
        assertEmpty(404, get(MEDIA + "b.png?berry_tv_w=120"));
        assertEmpty(404, get(MEDIA + "c.png?berry_tv_w=120&berry_tv_h=90&berry_tv_h=91"));
        assertEmpty(404, get(MEDIA + "x".repeat(4100) + ".png?berry_tv_w=120&berry_tv_h=90"));
        // A non-image content type from the server is refused for both sized and unsized requests.
        StandInServer.mediaType = "text/html";
        assertEmpty(404, get(MEDIA + "e.png?berry_tv_w=120&berry_tv_h=90"));
        assertEmpty(404, get(MEDIA + "e.png"));
        StandInServer.mediaType = null;
        StandInServer.mediaBody = new byte[8 * 1024 * 1024 + 1];    // over 8 MiB: by its length, or while read
        assertEmpty(404, get(MEDIA + "f.png"));
        // Chunked, so no length is sent up front; the sized request still ends in 404.
        StandInServer.mediaChunked = true;
        assertEmpty(404, get(MEDIA + "g.png?berry_tv_w=120&berry_tv_h=90"));
        // The unsized answer has already gone out as 200 before the size limit is passed, so the
        // failure surfaces as an IOException while the body is read.
        WebResourceResponse streamed = get(MEDIA + "h.png");
        assertEquals(200, streamed.getStatusCode());
        assertThrows(IOException.class, () -> body(streamed));
    }
}
