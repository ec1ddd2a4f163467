/*
 * Controls what the shell WebView may load. App asset URLs are served from the APK's assets
 * through the asset loader's matchers, and only they may be navigated to. Other https subresources
 * are let through only as allowed artwork GETs, streamed via the artwork loader after type and
 * size checks. Everything else gets an empty 403. Page start, page finish and renderer loss update
 * the activity's ready flag and key queue, and SSL errors always cancel the load.
 */
package com.garratec.android;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import androidx.webkit.WebViewAssetLoader;

import app.tv.web.ShellAdapter;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class TvWebViewClient extends WebViewClient {
    public final TvShellActivity activity;
    public final WebViewAssetLoader handler;

    public TvWebViewClient(TvShellActivity activity, WebViewAssetLoader assetLoader) {
        this.activity = activity;
        this.handler = assetLoader;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        // ready becomes true only for an app asset page. Any other finished page leaves it false
        // before the drain is scheduled.
        boolean appAssetUrl = AuthHelper.isAppAssetUrl(str);
        TvShellActivity activity = this.activity;
        activity.ready = appAssetUrl;
        activity.scheduleQueueDrain();
    }

    @Override
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        TvShellActivity activity = this.activity;
        // Clearing the queue when a page starts drops key events meant for the previous page.
        activity.ready = false;
        activity.clearKeyQueue();
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Cancelling makes the load fail instead of accepting the certificate error.
        sslErrorHandler.cancel();
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        TvShellActivity activity = this.activity;
        activity.ready = false;
        activity.clearKeyQueue();
        // The dead WebView is destroyed and the field nulled, then the activity is recreated to
        // build a fresh one. Returning true tells WebView the app handled the loss, so the app
        // process is not killed.
        webView.destroy();
        activity.webView = null;
        activity.recreate();
        return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webRequest) {
        Uri uri = webRequest.getUrl();
        if (AuthHelper.isAppAssetUrl(uri.toString())) {
            // Matchers are tried in order, and the first one whose scheme, authority and path
            // prefix fit serves the request.
            ArrayList arrayList = handler.matchers;
            int arrayListSize = arrayList.size();
            for (int i = 0; i < arrayListSize; i++) {
                WebViewAssetLoader.PathMatcher matcher = (WebViewAssetLoader.PathMatcher) arrayList.get(i);
                WebResourceResponse response;
                WebViewAssetLoader.AssetsPathHandler pathHandler;
                // Only https URLs on the matcher's authority and path prefix are served from assets.
                if (uri.getScheme().equals("http")
                        || !uri.getScheme().equals("http") && !uri.getScheme().equals("https")
                        || !uri.getAuthority().equals(matcher.authority) || !uri.getPath().startsWith(matcher.path)) {
                    pathHandler = null;
                } else {
                    pathHandler = matcher.handler;
                }

                if (pathHandler != null) {
                    // replaceFirst treats matcher.path as a regex. For example, prefix "/assets/"
                    // and path "/assets/app/index.html" give "app/index.html".
                    String str = uri.getPath().replaceFirst(matcher.path, "");
                    try {
                        ShellAdapter assetHelper = pathHandler.assetHelper;
                        // A leading slash is dropped before the asset is opened, so "/index.html"
                        // opens "index.html". A remainder of just "/" is kept as it is.
                        InputStream inputStream = ((TvShellActivity) assetHelper.delegate).getAssets().open(str.length() > 1 && str.charAt(0) == '/' ? str.substring(1) : str, AssetManager.ACCESS_STREAMING);
                        // .svgz assets are gzip-compressed, so they are unwrapped and WebView
                        // receives plain SVG bytes. The MIME type still comes from the file name.
                        if (str.endsWith(".svgz")) {
                            inputStream = new GZIPInputStream(inputStream);
                        }
                        response = new WebResourceResponse(ShellAdapter.mimeTypeOf(str), null, inputStream);
                    } catch (IOException e) {
                        String str2 = "WebViewAssetLoader";
                        Log.e(str2, "Error opening asset path: ".concat(str), e);
                        // An asset that cannot be opened is logged and answered with a response
                        // that has null type and data, instead of throwing.
                        response = new WebResourceResponse(null, null, null);
                    }

                    return response;
                }
            }

            int defaultPos = TvShellActivity.DEFAULT_MODE;
            // An app asset URL that no matcher accepts, including plain http, is blocked with an
            // empty 403.
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        } else if (!webRequest.isForMainFrame() && "https".equals(uri.getScheme())) {
            if ("GET".equals(webRequest.getMethod()) && TvArtworkLoader.isAllowedArtworkUrl(uri.toString())) {
                TvArtworkLoader loader = activity.artworkLoader;
                String str = uri.toString();
                Call call = null;
                Response httpResponse = null;
                try {
                    // The allow-list is checked again here. A closed loader or a refused URL
                    // becomes the 404 below.
                    if (loader.closed || !TvArtworkLoader.isAllowedArtworkUrl(str)) {
                        throw new IOException();
                    }
                    ArtworkRequest request = ArtworkRequest.parse(str);
                    // A positive width from the parsed URL sends the request through loader.load;
                    // otherwise the image is fetched directly here.
                    if (request.width > 0) {
                        return loader.load(request);
                    }

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(str);
                    requestBuilder.header("User-Agent", "BerryAndroid/1.0.3");
                    requestBuilder.header("Accept", "image/webp,image/png,image/jpeg,image/gif");
                    Request httpRequest = requestBuilder.build();
                    call = loader.httpClient.newCall(httpRequest);
                    httpResponse = call.execute();
                    String contentTypeHeader = httpResponse.header("Content-Type");
                    // Only the media type before any parameters is kept, so "image/jpeg; q=1"
                    // gives "image/jpeg". A missing header gives "", which fails the check below.
                    String contentType = (contentTypeHeader == null ? "" : contentTypeHeader).split(";", 2)[0].trim();
                    // The response must be successful, have a body, be one of four image types,
                    // and declare a length of at most 8,388,608 bytes. OkHttp reports an unknown
                    // length as -1, which passes this length check.
                    if (!httpResponse.isSuccessful() || httpResponse.body() == null || !contentType.matches("image/(?:jpeg|png|webp|gif)") || httpResponse.body().contentLength() > 8388608L) {
                        throw new IOException();
                    }

                    ConcurrentHashMap.KeySetView inFlight = loader.inFlightKeys;
                    // The stream is handed the set's remove method and is then added to
                    // inFlightKeys.
                    LimitedArtworkStream stream = new LimitedArtworkStream(httpResponse, call, inFlight::remove);
                    loader.inFlightKeys.add(stream);
                    // closed is checked again after the stream is registered, so a loader closed
                    // during the fetch closes the stream instead of returning it.
                    if (loader.closed) {
                        stream.close();
                        throw new IOException();
                    }

                    return new WebResourceResponse(contentType, null, 200, "OK", TvArtworkLoader.streamHeaders(), stream);
                } catch (Exception e2) {
                    // Any failure, including the IOExceptions thrown above, cancels the call and
                    // closes the response before an empty 404 is returned.
                    if (call != null) {
                        call.cancel();
                    }

                    if (httpResponse != null) {
                        httpResponse.close();
                    }

                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Unavailable", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
            }

            // Returning null leaves the request to WebView's own network stack. This happens for
            // https subresources that are not allowed artwork GETs.
            return null;
        }

        int defaultPos = TvShellActivity.DEFAULT_MODE;
        // Main-frame loads of non-asset URLs, and non-https subresources, are blocked with an
        // empty 403.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webRequest) {
        // Returning true cancels the navigation, so only app asset URLs can be opened inside the
        // WebView.
        return !AuthHelper.isAppAssetUrl(webRequest.getUrl().toString());
    }
}
