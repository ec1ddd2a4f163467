// Stand-in for androidx.webkit's JavaScriptReplyProxy (JavaScriptReplyProxyImpl; AndroidX webkit not served): only the members this app calls.
package app.tv.web;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class ReplyProxy {
    public final JsReplyProxyBoundaryInterface boundary;

    public ReplyProxy(JsReplyProxyBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    /** Posts a message back to the page's BerryHost object. Call on the UI thread. */
    public void post(String message) {
        boundary.postMessage(message);
    }
}
