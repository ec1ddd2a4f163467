/*
 * Denies every permission request made by web content, such as camera or microphone access,
 * without asking the user.
 */
package com.garratec.android;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

public final class TvWebChromeClient extends WebChromeClient {
    public TvWebChromeClient() {}

    @Override public final void onPermissionRequest(PermissionRequest permissionRequest) {
        permissionRequest.deny();
    }
}
