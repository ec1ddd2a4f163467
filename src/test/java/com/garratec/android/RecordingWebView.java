/*
 * Records each script the app evaluates, with its callback, in static lists that tests clear and
 * read; the same index in both lists belongs to one call.
 */
package com.garratec.android;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** A WebView shadow that keeps every script the app evaluates in the page, with its callback. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Copy-on-write lists let tests iterate while scripts are being added.
     */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    public static final List<ValueCallback<String>> callbacks = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calls super first, so ShadowWebView's own recording still happens.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }
}
