package com.garratec.android;

import java.io.IOException;

import session.SessionStore;

/**
 * Adds the bearer token to requests for apiHost and retries once after a 401. Requests to other
 * hosts have the credential headers removed.
 */
public final class AuthInterceptor implements h7.u_2 {
    public final String apiHost;
    public final String sessionId;
    public final ApiClient apiClient;

    public AuthInterceptor(String apiHost, String sessionId, ApiClient apiClient) {
        this.apiHost = apiHost;
        this.sessionId = sessionId;
        this.apiClient = apiClient;
    }

    @Override
    public h7.c0_2 a(m7.f_2 chain) {
        try {
            h7.z_2 request = chain.e;
            h7.t_2 url = (h7.t_2) request.b;
            if (url.h.equals(apiHost)) {
                SessionStore store = (SessionStore) apiClient.store;
                String currentSessionId = JsonHelper.getJsonString("sessionId", store.readSession());
                // The interceptor is tied to one session. If another account has signed in since,
                // requests fail instead of borrowing its token.
                if (!sessionId.equals(currentSessionId)) {
                    throw new IOException("A conta ativa foi alterada.");
                }
                String accessToken = JsonHelper.getJsonString("accessToken", store.readSession());
                if (accessToken.isEmpty()) {
                    throw new IOException("Entre novamente na Berry.");
                }
                h0.b_2 builder = request.h();
                builder.l("Authorization", "Bearer ".concat(accessToken));
                builder.l("User-Agent", "BerryAndroid/1.0.3");
                builder.l("Origin", "https://streaming.example");
                h7.z_2 authorized = builder.b();
                h7.c0_2 response = chain.b(authorized);
                // Any status other than 401 passes through unchanged, including other errors.
                if (response.q != 401) {
                    return response;
                }
                // The token was rejected: refresh the session once and retry with the new token.
                response.close();
                try {
                    // The new token is read back from the store afterwards, so this call must
                    // update it there.
                    apiClient.request("GET", "bootstrap", null, true);
                } catch (Exception e) {
                    throw new IOException("Renove sua sessao para reproduzir.", e);
                }
                String refreshedSessionId = JsonHelper.getJsonString("sessionId", store.readSession());
                // Checked again because the refresh can replace the stored session.
                if (!sessionId.equals(refreshedSessionId)) {
                    throw new IOException("A conta ativa foi alterada.");
                }
                String refreshedToken = JsonHelper.getJsonString("accessToken", store.readSession());
                if (refreshedToken.isEmpty()) {
                    throw new IOException("Sessao expirada.");
                }
                h0.b_2 retryBuilder = authorized.h();
                retryBuilder.l("Authorization", "Bearer ".concat(refreshedToken));
                // The retry's response is returned as is, even another 401. There is no second
                // refresh.
                return chain.b(retryBuilder.b());
            }
            // Requests to other hosts must not carry the session credentials.
            h0.b_2 strippedBuilder = request.h();
            ((a4.c_2) strippedBuilder.q).n("Authorization");
            ((a4.c_2) strippedBuilder.q).n("x-berry-drm-session");
            return chain.b(strippedBuilder.b());
        } catch (Throwable thrown) {
            // Exceptions propagate unchanged, including the IOExceptions carrying user-facing
            // messages.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows checked exceptions through the interceptor interface, which does not declare them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
