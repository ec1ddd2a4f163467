// Stand-in for the WebView package's support-library glue (org.chromium.support_lib_glue, shipped in the WebView APK, absent under Robolectric).
// The host side (tests, start command) calls install(); the provider keeps the registered web message
// listeners so the page's side can be played: postMessage(...) delivers a message, replies are recorded.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import boundary.BoundaryUtil;

import java.lang.reflect.InvocationHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public final class SupportLibReflectionUtil {
    public static final String[] FEATURES = {"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    private static volatile InvocationHandler factory;
    /** Providers by WebView, so the host side can find the one the app registered on. */
    public static final Map<WebView, Provider> providers = new ConcurrentHashMap<>();
    /** The provider the app asked for last (the current shell WebView). */
    public static volatile Provider last;

    private SupportLibReflectionUtil() {}

    /** Called by the app side (through reflection) to reach the glue; null until installed. */
    public static InvocationHandler createWebViewProviderFactory() {
        return factory;
    }

    public static void install() {
        factory = BoundaryUtil.invocationHandlerFor(new Factory());
    }

    public static final class Factory implements WebViewProviderFactoryBoundaryInterface {
        @Override
        public InvocationHandler createWebView(WebView webview) {
            Provider provider = providers.computeIfAbsent(webview, Provider::new);
            last = provider;
            return BoundaryUtil.invocationHandlerFor(provider);
        }

        @Override
        public InvocationHandler getStatics() {
            return BoundaryUtil.invocationHandlerFor(new Object());
        }

        @Override
        public String[] getSupportedFeatures() {
            return FEATURES.clone();
        }
    }

    /** One WebView's side: registered listeners and the replies the app posted back to the page. */
    public static final class Provider implements WebViewProviderBoundaryInterface {
        public final WebView webView;
        public final Map<String, InvocationHandler> listeners = new ConcurrentHashMap<>();
        public final Map<String, String[]> originRules = new ConcurrentHashMap<>();
        public final Map<String, Reply> replyChannels = new ConcurrentHashMap<>();
        /** Every message the app posted to the page, in order. */
        public final List<String> replies = new CopyOnWriteArrayList<>();

        public Provider(WebView webView) {
            this.webView = webView;
        }

        @Override
        public void addWebMessageListener(String jsObjectName, String[] allowedOriginRules, InvocationHandler listener) {
            listeners.put(jsObjectName, listener);
            originRules.put(jsObjectName, allowedOriginRules.clone());
        }

        @Override
        public void removeWebMessageListener(String jsObjectName) {
            listeners.remove(jsObjectName);
            originRules.remove(jsObjectName);
        }

        /**
         * Delivers a string message as the page's jsObjectName.postMessage(message) would, from a frame
         * of the given origin. Call on the main thread. Returns false when no listener is registered.
         */
        public boolean postMessage(String jsObjectName, String origin, boolean isMainFrame, String message) {
            InvocationHandler listener = listeners.get(jsObjectName);
            if (listener == null) return false;
            Reply reply = replyChannels.computeIfAbsent(origin + (isMainFrame ? "" : "#sub"), k -> new Reply(this));
            BoundaryUtil.castTo(WebMessageListenerBoundaryInterface.class, listener).onPostMessage(
                    webView, BoundaryUtil.invocationHandlerFor(new Message(message)), Uri.parse(origin), isMainFrame,
                    BoundaryUtil.invocationHandlerFor(reply));
            return true;
        }
    }

    public static final class Reply implements JsReplyProxyBoundaryInterface {
        private final Provider provider;
        private Object peer;

        Reply(Provider provider) {
            this.provider = provider;
        }

        @Override
        public synchronized Object getOrCreatePeer(Callable<Object> creationCallable) {
            try {
                if (peer == null) peer = creationCallable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return peer;
        }

        @Override
        public void postMessage(String message) {
            provider.replies.add(message);
        }
    }

    public static final class Message implements WebMessageBoundaryInterface, WebMessagePayloadBoundaryInterface {
        private final String data;

        Message(String data) {
            this.data = data;
        }

        @Override
        public String getData() {
            return data;
        }

        @Override
        public InvocationHandler[] getPorts() {
            return new InvocationHandler[0];
        }

        @Override
        public InvocationHandler getMessagePayload() {
            return BoundaryUtil.invocationHandlerFor(this);
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public String getAsString() {
            return data;
        }

        @Override
        public byte[] getAsArrayBuffer() {
            throw new IllegalStateException("String payload");
        }

        @Override
        public String[] getSupportedFeatures() {
            return FEATURES.clone();
        }
    }
}
