// Stand-in for AndroidX webkit's WebViewAssetLoader (not served): data holders only; TvWebViewClient does the matching and serving.
package androidx.webkit;

import android.content.Context;

import app.tv.web.ShellAdapter;

import java.util.ArrayList;
import java.util.List;

public final class WebViewAssetLoader {
    public static final String DEFAULT_DOMAIN = "appassets.androidplatform.net";

    public final ArrayList<PathMatcher> matchers;

    public WebViewAssetLoader(List<PathMatcher> matchers) {
        this.matchers = new ArrayList<>(matchers);
    }

    /** Serves "path" (starting and ending with '/') on the default domain over https only. */
    public static final class PathMatcher {
        public final String authority;
        public final String path;
        public final boolean httpEnabled;
        public final AssetsPathHandler handler;

        public PathMatcher(String path, AssetsPathHandler handler) {
            if (path.isEmpty() || path.charAt(0) != '/' || !path.endsWith("/")) {
                throw new IllegalArgumentException("Path should start and end with a slash '/'");
            }
            this.authority = DEFAULT_DOMAIN;
            this.path = path;
            this.httpEnabled = false;
            this.handler = handler;
        }
    }

    /** Opens files from the app's assets; assetHelper is ShellAdapter's asset-helper role (delegate: the Context). */
    public static final class AssetsPathHandler {
        public final ShellAdapter assetHelper;

        public AssetsPathHandler(Context context) {
            this.assetHelper = new ShellAdapter(2, context);
        }
    }
}
