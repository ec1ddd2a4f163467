// Stand-in for Glide's com.bumptech.glide.RequestManager (library not served): only the members this app calls.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class RequestManager {
    public final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    /** A request whose result is shown as a Drawable. */
    public RequestBuilder asDrawable() {
        return new RequestBuilder(this, Drawable.class);
    }
}
