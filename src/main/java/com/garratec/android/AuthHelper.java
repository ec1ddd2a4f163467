/*
 * Static helpers for the sign-in flow: a fixed set of permitted auth route names, a summary of a
 * stored session for callers, and a check that a URL points at the app's local asset origin.
 */
package com.garratec.android;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public abstract class AuthHelper {
    public static final Set ALLOWED_ROUTES;

    static {
        // Built once at class load; a null or repeated entry would fail class initialization, and
        // the set is wrapped read-only.
        Object[] routes = {"login/start", "login/verify", "register/start", "register/verify", "password/forgot", "resend"};
        HashSet set = new HashSet<>(6);
        for (int i = 0; i < 6; i++) {
            Object route = routes[i];
            Objects.requireNonNull(route);
            if (!set.add(route)) {
                throw new IllegalArgumentException("duplicate element: " + route);
            }
        }
        ALLOWED_ROUTES = Collections.unmodifiableSet(set);
    }

    /**
     * signedIn is true exactly when the stored access token is non-empty; a missing user or
     * profile becomes JSON null rather than being left out.
     */
    public static JSONObject sessionPayload(JSONObject session) {
        return PlayerUtils.buildJsonObject(
            "signedIn", !PlayerUtils.getJsonString("accessToken", session).isEmpty(),
            "user", session.optJSONObject("user") == null ? JSONObject.NULL : session.optJSONObject("user"),
            "activeProfile", session.optJSONObject("activeProfile") == null ? JSONObject.NULL : session.optJSONObject("activeProfile"),
            "activeProfileId", PlayerUtils.getJsonString("activeProfileId", session)
        );
    }

    /**
     * Accepts only https on the fixed asset host with no explicit port and no user info, e.g. the
     * same host with ":443" is rejected; a string URI.create cannot parse yields false.
     */
    public static boolean isAppAssetUrl(String url) {
        try {
            URI uri = URI.create(url);
            return "https".equals(uri.getScheme())
                && "appassets.androidplatform.net".equals(uri.getHost())
                && uri.getPort() == -1
                && uri.getUserInfo() == null;
        } catch (RuntimeException exception) {
            return false;
        }
    }
}
