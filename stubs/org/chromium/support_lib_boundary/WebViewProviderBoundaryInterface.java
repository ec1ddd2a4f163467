// Stand-in for the Chromium support-library boundary interface (org.chromium.support_lib_boundary, not served): same name, only the members this app calls.
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderBoundaryInterface {
    void addWebMessageListener(String jsObjectName, String[] allowedOriginRules, InvocationHandler listener);

    void removeWebMessageListener(String jsObjectName);
}
