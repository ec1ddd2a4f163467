/*
 * Wraps the native berry_hidrm library, which is loaded once when the class initializes. call
 * passes a handle, a command name and a JSON request to native code; a null reply, an unparseable
 * reply, or one whose ok flag is missing or false becomes an IOException. segment runs a byte
 * buffer through native decrypt and rejects a null or empty result the same way.
 */
package com.garratec.android;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class HiDrmNative {
    private static native String command(long j, String str, String str2);

    private static native byte[] decrypt(long j, String str, byte[] bArr, boolean z);

    private HiDrmNative() {
    }

    static {
        System.loadLibrary("berry_hidrm");
    }

    public static JSONObject call(long j, String str, JSONObject jSONObject) throws IOException {
        try {
            String command = command(j, str, jSONObject.toString());
            if (command == null) {
                throw new IOException("HiDRM indisponivel.");
            }
            JSONObject jSONObject2 = new JSONObject(command);
            if (jSONObject2.optBoolean("ok")) {
                return jSONObject2;
            }
            throw new IOException("Licenca HiDRM recusada.");
        } catch (JSONException unused) {
            throw new IOException("Resposta HiDRM invalida.");
        }
    }

    public static byte[] segment(long j, String str, byte[] bArr, boolean z) throws IOException {
        byte[] decrypt = decrypt(j, str, bArr, z);
        if (decrypt != null && decrypt.length != 0) {
            return decrypt;
        }
        throw new IOException("Segmento HiDRM recusado.");
    }
}
