/*
 * Cancels every page with a TLS certificate error and blocks navigation unless the target is HTTPS
 * on the allowed URL's host.
 */
package com.garratec.android;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Navegação restrita a HTTPS no host da URL permitida. */
public final class SecureWebViewClient extends WebViewClient {
    public final String allowedUrl;

    public SecureWebViewClient(String allowedUrl) { this.allowedUrl = allowedUrl; }

    @Override
    public final void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { h.cancel(); }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
        // Returning true blocks the load; hosts are compared ignoring case, so the allowed host in
        // different letter case still loads.
        return !PlayerUtils.isHttpsUrl(r.getUrl().toString())
                || !Uri.parse(allowedUrl).getHost().equalsIgnoreCase(r.getUrl().getHost());
    }
}
