/*
 * OkHttp interceptor that sends bearer credentials only to the request whose full URL equals
 * `apiHost`, and strips the Authorization and x-berry-drm-session headers from every other
 * request. For the matching URL it first checks that the stored session still belongs to the
 * session id it was built with. It then sends the token and, on a 401, calls the bootstrap
 * endpoint through `apiClient`, rechecks the session and retries once. Every failure surfaces as
 * an IOException through `sneakyThrow`, because `intercept` declares no checked exceptions.
 */
package com.garratec.android;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import session.SessionStore;

public final class AuthInterceptor implements Interceptor {
    public final String apiHost;
    public final String sessionId;
    public final ApiClient apiClient;

    public AuthInterceptor(String apiHost, String sessionId, ApiClient apiClient) {
        this.apiHost = apiHost;
        this.sessionId = sessionId;
        this.apiClient = apiClient;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) {
        try {
            Request request = chain.request();
            // apiHost holds the exact licence URL the interceptor was made for.
            if (request.url().toString().equals(apiHost)) {
                // The store is reread for each field, so the session id and the token come from
                // separate reads of the saved session.
                SessionStore store = (SessionStore) apiClient.store;
                String currentSessionId = PlayerUtils.getJsonString("sessionId", store.readSession());
                // A mismatch means another account is now active; failing here stops this playback
                // from being authorized with that account's token.
                if (!sessionId.equals(currentSessionId)) {
                    throw new IOException("A conta ativa foi alterada.");
                }
                String accessToken = PlayerUtils.getJsonString("accessToken", store.readSession());
                if (accessToken.isEmpty()) {
                    throw new IOException("Entre novamente na Berry.");
                }
                Request.Builder builder = request.newBuilder();
                builder.header("Authorization", "Bearer ".concat(accessToken));
                builder.header("User-Agent", "BerryAndroid/1.0.3");
                builder.header("Origin", "https://streaming.example");
                Request authorized = builder.build();
                Response response = chain.proceed(authorized);
                // Only status 401 triggers a refresh; every other status, including 403, goes back
                // to the caller unchanged.
                if (response.code() != 401) {
                    return response;
                }
                // The token was rejected: refresh the session once and retry with the new token.
                response.close();
                try {
                    // The store is read again right after this call, so the bootstrap request must
                    // leave the renewed session saved there; any failure is wrapped with the
                    // original as its cause.
                    apiClient.request("GET", "bootstrap", null, true);
                } catch (Exception e) {
                    throw new IOException("Renove sua sessao para reproduzir.", e);
                }
                String refreshedSessionId = PlayerUtils.getJsonString("sessionId", store.readSession());
                if (!sessionId.equals(refreshedSessionId)) {
                    throw new IOException("A conta ativa foi alterada.");
                }
                String refreshedToken = PlayerUtils.getJsonString("accessToken", store.readSession());
                if (refreshedToken.isEmpty()) {
                    throw new IOException("Sessao expirada.");
                }
                // Building from `authorized` keeps the User-Agent and Origin headers and replaces
                // only Authorization. The retry's response is returned as is, even when it is
                // another 401, so at most one refresh happens per request.
                Request.Builder retryBuilder = authorized.newBuilder();
                retryBuilder.header("Authorization", "Bearer ".concat(refreshedToken));
                return chain.proceed(retryBuilder.build());
            }
            // Requests to other hosts must not carry the session credentials.
            Request.Builder strippedBuilder = request.newBuilder();
            strippedBuilder.removeHeader("Authorization");
            strippedBuilder.removeHeader("x-berry-drm-session");
            return chain.proceed(strippedBuilder.build());
        } catch (Throwable thrown) {
            // Catching Throwable covers the IOExceptions thrown above as well as unchecked errors,
            // and rethrows each unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows checked exceptions through the interceptor interface, which does not declare them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
