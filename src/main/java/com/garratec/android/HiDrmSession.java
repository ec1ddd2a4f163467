/*
 * Sets up and runs one license session with a native software DRM module for a single episode
 * asset. The constructor checks the signed-in account and key system, then loads or creates a
 * per-user device identity kept encrypted under an AndroidKeyStore key. It enrolls that identity,
 * checks the server trust root, creates a native handle and fetches the first license.
 * requestLicense and sendStop exchange natively built messages with the server through the
 * ApiClient, checking that the active account has not changed. close stops playback, releases the
 * handle and zeroes cached segment data.
 */
package com.garratec.android;

import android.content.Context;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionStore;

public final class HiDrmSession implements AutoCloseable {
    private static final String TRUST_ROOT = "b6WlPHA4SKrO48rdzDjRMTwDO7Y8w_Pep4P8PY7Vca0";
    private static final String KEY_SYSTEM = "org.berry.hidrm.software.v1";
    public final ApiClient client;
    public final String episodeId, assetId, sessionId, deviceId;
    /**
     * Cached segment data by key; insertion order sets the order in which requestLicense
     * re-registers entries under a new license.
     */
    public final java.util.LinkedHashMap<String, byte[]> segments =
            new java.util.LinkedHashMap<>();
    /**
     * handle is 0 when no native session is open; licenseExpiresAt is on the elapsedRealtime
     * clock.
     */
    public volatile long handle, licenseExpiresAt;
    public long renewalAt;
    public int openCount;
    public boolean playing;

    public HiDrmSession(Context context, ApiClient playback, String episodeId, JSONObject window)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        this.client = new ApiClient(context, 10);
        this.episodeId = episodeId;
        JSONObject session =
                ((SessionStore) playback.store).readSession();
        sessionId = PlayerUtils.getJsonString("sessionId", session);
        assetId = window.getString("assetId");
        JSONObject user = session.optJSONObject("user");
        String userId = PlayerUtils.getJsonString("id", user);
        // The window must name this key system, and both the session id and the user id must be
        // non-empty before any DRM work starts.
        if (!KEY_SYSTEM.equals(window.optString("keySystem"))
                || sessionId.isEmpty() || userId.isEmpty()) throw new IOException("HiDRM nao configurado.");
        Context app = context.getApplicationContext();
        String alias = "berry.hidrm.identity.v1";
        if (userId.isEmpty()) throw new IllegalArgumentException("Conta necessaria.");
        JSONObject identity;
        // Identidade do dispositivo guardada cifrada com uma chave do AndroidKeyStore.
        synchronized (PlayerUtils.lock) {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(userId.getBytes(StandardCharsets.UTF_8));
            // The slot is the URL-safe Base64 SHA-256 of the user id, giving each account its own
            // preference entry without storing the id itself.
            String slot = android.util.Base64.encodeToString(digest,
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING
                            | android.util.Base64.NO_WRAP);
            android.content.SharedPreferences storage =
                    app.getSharedPreferences("berry_hidrm", Context.MODE_PRIVATE);
            // Under the shared lock, the key is created only if missing and the identity is read
            // or generated as one step, so concurrent sessions for one user cannot both generate
            // an identity.
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (!store.containsAlias(alias)) {
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                generator.generateKey();
            }
            SecretKey key = (SecretKey) store.getKey(alias, null);
            String stored = storage.getString(slot, "");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The stored value is "iv:ciphertext", both parts Base64 without wrapping; the slot
            // bytes are GCM associated data, so a value copied into another user's slot fails
            // authentication in doFinal.
            byte[] aad = slot.getBytes(StandardCharsets.UTF_8);
            if (!stored.isEmpty()) {
                String[] parts = stored.split(":", 2);
                // 128-bit authentication tag with the stored IV.
                cipher.init(Cipher.DECRYPT_MODE, key,
                        new GCMParameterSpec(128,
                                android.util.Base64.decode(parts[0],
                                        android.util.Base64.NO_WRAP)));
                cipher.updateAAD(aad);
                byte[] plain = cipher.doFinal(android.util.Base64.decode(parts[1],
                        android.util.Base64.NO_WRAP));
                try {
                    identity = new JSONObject(new String(plain,
                            StandardCharsets.UTF_8));
                } finally {
                    // The decrypted JSON bytes are zeroed once parsed, even when parsing fails.
                    Arrays.fill(plain, (byte) 0);
                }
            } else {
                identity = HiDrmNative.call(0L, "generate", new JSONObject())
                        .getJSONObject("identity");
                // No IV is passed, so the cipher picks a fresh one, read back with getIV for
                // storage.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                cipher.updateAAD(aad);
                byte[] plain = identity.toString()
                        .getBytes(StandardCharsets.UTF_8);
                try {
                    String encoded = android.util.Base64.encodeToString(
                            cipher.getIV(), android.util.Base64.NO_WRAP)
                            + ":" + android.util.Base64.encodeToString(
                                    cipher.doFinal(plain), android.util.Base64.NO_WRAP);
                    // commit writes synchronously and reports failure, so an identity that could
                    // not be saved is not used.
                    if (!storage.edit().putString(slot, encoded).commit())
                        throw new IOException("Identidade nao foi armazenada.");
                } finally {
                    Arrays.fill(plain, (byte) 0);
                }
            }
        }
        // Only the public part derived natively is sent for enrollment; the full identity goes
        // only to the native create call.
        JSONObject proof = HiDrmNative.call(0L, "public", identity);
        JSONObject enroll = client.requestWithProfile("hidrm/enroll",
                proof.getJSONObject("public"));
        deviceId = enroll.getString("device_id");
        JSONObject config = client.requestWithProfile("hidrm/config", new JSONObject());
        // The configuration must carry exactly the built-in trust root before its bundle is handed
        // to the native module.
        if (!TRUST_ROOT.equals(config.optString("trust_root")))
            throw new IOException("Raiz HiDRM nao confiavel.");
        // From here any failure closes the session; if create itself failed, the handle is still 0
        // and close returns at once.
        try {
            JSONObject bundle = config.getJSONObject("trust_bundle");
            handle = HiDrmNative.call(0L, "create", PlayerUtils.buildJsonObject(
                    "identity", identity, "device_id", deviceId,
                    "trust_root", TRUST_ROOT, "trust_bundle", bundle))
                    .getLong("handle");
            requestLicense();
        } catch (Exception e) { close(); throw e; }
    }

    /**
     * Common identifying fields added to every server message.
     */
    public final JSONObject base() {
        return PlayerUtils.buildJsonObject("deviceId", deviceId,
                "episodeId", episodeId, "assetId", assetId);
    }

    public final void verifySession() throws IOException {
        JSONObject current;
        try {
            current = ((SessionStore) client.store).readSession();
        } catch (GeneralSecurityException e) {
            throw new IOException("Sessao indisponivel.", e);
        }
        // The session id captured in the constructor must still be current, so a sign-out or
        // account switch makes DRM calls fail.
        if (!sessionId.equals(PlayerUtils.getJsonString("sessionId", current)))
            throw new IOException("A conta ativa mudou.");
    }

    public final void sendStop() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        // No stop is sent unless a license was opened; playing is cleared only after the server
        // accepts the stop, so a failed post leaves it set.
        if (!playing) return;
        JSONObject request = HiDrmNative.call(handle, "stop", new JSONObject())
                .getJSONObject("request");
        client.requestWithProfile("hidrm/stop", base().put("stop", request));
        playing = false;
    }

    public final void requestLicense() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        // Any earlier playback is stopped before a new challenge is requested.
        verifySession();
        sendStop();
        JSONObject challenge = client.requestWithProfile("hidrm/challenge", base());
        JSONObject requestInput = PlayerUtils.buildJsonObject("asset", assetId,
                "challenge", challenge.getString("challenge"));
        JSONObject request = HiDrmNative.call(handle, "request", requestInput)
                .getJSONObject("request");
        JSONObject license = client.requestWithProfile("hidrm/license",
                base().put("license", request));
        // The account is checked again because it may have changed during the network exchanges
        // before the license is opened.
        verifySession();
        JSONObject open = HiDrmNative.call(handle, "open", license);
        long expiry = open.getLong("expiresAt");
        playing = true;
        // Each cached segment is re-registered under the new license; the key bytes returned are
        // not kept and are zeroed at once.
        for (java.util.Map.Entry<String, byte[]> entry
                : segments.entrySet()) {
            byte[] key = HiDrmNative.segment(handle, entry.getKey(),
                    entry.getValue(), true);
            Arrays.fill(key, (byte) 0);
        }
        // The wall-clock expiry becomes a monotonic deadline: an expiresAt 60000 ms ahead gives
        // elapsedRealtime plus 60000, and an expiry already past gives elapsedRealtime itself.
        licenseExpiresAt = SystemClock.elapsedRealtime()
                + Math.max(0L, expiry - System.currentTimeMillis());
    }

    /**
     * Synchronized and guarded by the handle, so repeated calls do nothing; stop and native close
     * errors are swallowed so teardown always continues.
     */
    @Override public final synchronized void close() {
        if (handle == 0L) return;
        try {
            verifySession();
            sendStop();
        } catch (Exception ignored) {}
        try {
            HiDrmNative.call(handle, "close", new JSONObject());
        } catch (Exception ignored) {}
        handle = 0L;
        // Segment data is zeroed before the map is cleared.
        for (byte[] fallback : segments.values())
            Arrays.fill(fallback, (byte) 0);
        segments.clear();
        openCount = 0;
    }
}
