/*
 * Keeps one JSON session in a private SharedPreferences entry, sealed with AES-GCM under a key
 * held in AndroidKeyStore. writeSession serialises the object, encrypts it with a fresh IV and
 * stores the IV and ciphertext together as one Base64 string. readSession splits that string,
 * decrypts it with the same key and with the slot name as AAD, then parses the JSON. The three
 * public methods share one static lock, so reads, writes and clears from any instance in this
 * process run one at a time.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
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

/**
 * The signed-in session (accessToken, refreshToken, sessionId, user, activeProfile,
 * activeProfileId), kept in SharedPreferences encrypted with AES-GCM under an AndroidKeyStore key.
 * Every read returns a fresh copy, {} when nothing is stored; a write replaces the whole session.
 */
public final class SessionStore {
    /**
     * Preferences file name; this one file holds the single session slot.
     */
    private static final String PREFERENCES = "berry_session";
    /**
     * Preference key of the session, and also the AAD bound into every encryption, so a value
     * decrypts only under this key name.
     */
    private static final String SLOT = "session";
    /**
     * AndroidKeyStore alias of the AES key; under another alias a new key would be generated, and
     * a session stored earlier could no longer be decrypted.
     */
    private static final String ALIAS = "berry.session.v1";
    /** Shared by every instance, since all of them use the same preferences file and key. */
    private static final Object LOCK = new Object();

    public final SharedPreferences storage;

    /**
     * Opens the preferences once; every later read and write goes through this handle.
     */
    public SessionStore(Context context) {
        this.storage = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public JSONObject readSession() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        synchronized (LOCK) {
            // An absent slot reads as the empty string, which means no session is stored.
            String stored = storage.getString(SLOT, "");
            if (stored.isEmpty()) {
                return new JSONObject();
            }
            // Stored format is Base64(IV) ":" Base64(ciphertext with tag), the slot name bound as AAD.
            String[] parts = stored.split(":", 2);
            // Base64 never contains a colon, so a valid value splits into exactly IV and
            // ciphertext; with no colon, split returns one part.
            if (parts.length != 2) {
                throw new IOException("Sessao armazenada invalida.");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the keystore's default for encryption, and the IV
            // comes from the stored prefix.
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, android.util.Base64.decode(parts[0], android.util.Base64.NO_WRAP)));
            cipher.updateAAD(SLOT.getBytes(StandardCharsets.UTF_8));
            // doFinal checks the tag and throws AEADBadTagException, a BadPaddingException, if the
            // data, IV, AAD or key differ from those of the write.
            byte[] plain = cipher.doFinal(android.util.Base64.decode(parts[1], android.util.Base64.NO_WRAP));
            try {
                return new JSONObject(new String(plain, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Sessao armazenada invalida.");
            } finally {
                // The decrypted bytes are zeroed whether parsing succeeds or fails.
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    public void writeSession(JSONObject session) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        synchronized (LOCK) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the keystore provider picks a random one for this encryption;
            // getIV below reads it back.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(SLOT.getBytes(StandardCharsets.UTF_8));
            byte[] plain = session.toString().getBytes(StandardCharsets.UTF_8);
            try {
                // getIV is evaluated before doFinal, and both halves use NO_WRAP, so the stored
                // value has no line breaks.
                String encoded = android.util.Base64.encodeToString(cipher.getIV(), android.util.Base64.NO_WRAP)
                        + ":" + android.util.Base64.encodeToString(cipher.doFinal(plain), android.util.Base64.NO_WRAP);
                // commit writes synchronously and returns false on failure, which is raised as an
                // IOException.
                if (!storage.edit().putString(SLOT, encoded).commit()) {
                    throw new IOException("Sessao nao foi armazenada.");
                }
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    public void clear() {
        synchronized (LOCK) {
            // Only the ciphertext is removed; the keystore key stays and is reused by the next
            // write.
            storage.edit().remove(SLOT).commit();
        }
    }

    /** The wrapping key is created on first use and stays in the AndroidKeyStore. */
    private static SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with no input stream, before its aliases can be queried.
        store.load(null);
        // The key is generated only when the alias is missing, so every later read and write uses
        // that same key.
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        // AndroidKeyStore keys are fetched without a password.
        return (SecretKey) store.getKey(ALIAS, null);
    }
}
