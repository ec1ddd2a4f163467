// Stand-in for androidx.webkit's WebViewFeature / WebViewFeatureInternal and WebViewCompat.getProvider (AndroidX webkit not served): only what this app calls.
package app.tv.web;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.Arrays;

import boundary.BoundaryUtil;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public enum WebFeature {
    MESSAGE_LISTENER("WEB_MESSAGE_LISTENER"),
    MESSAGE_PAYLOAD("WEB_MESSAGE_ARRAY_BUFFER");

    public final String name;

    WebFeature(String name) {
        this.name = name;
    }

    /** True when the WebView's support-library glue reports this feature; false without glue. */
    public boolean isSupported() {
        ShellAdapter factory = factory();
        return factory != null && Arrays.asList(factory.supportedFeatureList()).contains(name);
    }

    /** The WebView's provider boundary (WebViewCompat.getProvider), through the glue's factory. */
    public static WebViewProviderBoundaryInterface getProvider(WebView view) {
        return factory().createWebView(view);
    }

    /**
     * Looks up the glue the WebView package ships (SupportLibReflectionUtil in the WebView class
     * loader) and wraps its factory in ShellAdapter's provider-factory role; null when absent.
     */
    public static ShellAdapter factory() {
        ClassLoader loader;
        try {
            loader = WebView.getWebViewClassLoader();
        } catch (Throwable noWebView) {
            loader = null;
        }
        try {
            Class<?> glue = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", true,
                    loader != null ? loader : WebFeature.class.getClassLoader());
            InvocationHandler handler = (InvocationHandler) glue.getMethod("createWebViewProviderFactory").invoke(null);
            return handler == null ? null : new ShellAdapter(1,
                    BoundaryUtil.castTo(WebViewProviderFactoryBoundaryInterface.class, handler));
        } catch (ReflectiveOperationException | RuntimeException noGlue) {
            return null;
        }
    }
}
