package com.garratec.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import device.AndroidKeyStore;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import server.StandInServer;

/** Plays the device and the page for the shell: installs the device's parts, starts the shell, posts bridge requests. */
public final class ShellHarness {
    public static final String PAGE = "https://appassets.androidplatform.net/assets/tv/index.html";
    public static final String ORIGIN = "https://appassets.androidplatform.net";

    public final ActivityController<TvShellActivity> controller;
    public final TvShellActivity shell;
    public final SupportLibReflectionUtil.Provider page;

    public ShellHarness() {
        AndroidKeyStore.install();
        SupportLibReflectionUtil.install();
        if (StandInServer.certificate != null) {   // the app is signed, as installed, with the key releases are signed with
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment
                    .getApplication().getPackageName()).signingInfo = HostArchiveReader.signedBy(new Signature(StandInServer.certificate));
        }
        controller = Robolectric.buildActivity(TvShellActivity.class).setup();
        shell = controller.get();
        page = SupportLibReflectionUtil.last;
        WebView webView = shell.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, PAGE, null);
        client.onPageFinished(webView, PAGE);
    }

    /** Posts one request as the page does and waits for its reply. */
    public JSONObject request(String json) throws Exception {
        int before = page.replies.size();
        page.postMessage("BerryHost", ORIGIN, true, json);
        return reply(before);
    }

    /** Waits for the reply that follows the first {@code before} ones. */
    public JSONObject reply(int before) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (page.replies.size() == before && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return page.replies.size() == before ? null : new JSONObject(page.replies.get(before));
    }
}
