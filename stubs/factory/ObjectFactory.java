// Stand-in for androidx.webkit's internal WebViewProviderFactory (library not served), under the readable name the code uses.
package factory;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public interface ObjectFactory {
    String[] supportedFeatureList();

    WebViewProviderBoundaryInterface createWebView(WebView view);

    StaticsBoundaryInterface getStatics();
}
