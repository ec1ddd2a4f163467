// Stand-in for the HiDRM routes of https://app.example/api/mobile/v1/hidrm/ (enroll, config, challenge, license, stop) that HiDrmSession calls, and the HiDRM segment protection.
package server;

import java.math.BigInteger;
import java.nio.charset.*;
import java.nio.ByteBuffer;
import java.security.*;
import java.util.*;

import static server.Json.*;

/**
 * enroll {native "public" object} -> {device_id}; config {} -> {trust_root, trust_bundle};
 * challenge {deviceId, episodeId, assetId} -> {challenge}; license {deviceId, episodeId, assetId,
 * license: native request carrying "challenge" (and "asset" if any)} -> licence for native "open"
 * with expiresAt (ms); stop {deviceId, episodeId, assetId, stop: native request} -> {ok, stopped}.
 * The scheme mirrors stubs/native/berry_hidrm.c: enroll's public object holds y = G^x mod P; a licence holds the
 * server share R = G^r and the asset's content key wrapped as ck ^ mix(y^r ^ fnv(challenge)). An init segment's
 * "bkid" box holds a nonce (track key tk = mix(ck ^ nonce)); a media segment's moof holds iv and mix(tk ^ iv), its
 * mdat payload is XORed with the keystream of tk and iv.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class HiDrmRoutes {
    public static final String TRUST_ROOT = "b6WlPHA4SKrO48rdzDjRMTwDO7Y8w_Pep4P8PY7Vca0";
    /** Licence lifetime; settable so renewal and expiry can be driven. */
    public static volatile long licenseMillis = 120_000L;
    /** Test hooks: trustRoot is what config serves; refuse makes license answer 403; clear holds each protected payload by asset/file. */
    public static volatile String trustRoot = TRUST_ROOT;
    public static volatile boolean refuse;
    public static final Map<String, byte[]> clear = new java.util.concurrent.ConcurrentHashMap<>();
    static final BigInteger P = BigInteger.valueOf(0x1FFFFFFFFFFFFFFFL), G = BigInteger.valueOf(37);
    final long secret = new SecureRandom().nextLong();
    final Map<String, Long> keys = new HashMap<>(); // device_id -> public y

    final ApiRoutes api;
    final Map<String, String> devices = new HashMap<>(); // device_id -> user id
    final Map<String, String[]> challenges = new HashMap<>(); // challenge -> {deviceId, assetId, expiresAt}
    final Map<String, Map> open = new HashMap<>(); // deviceId|assetId -> licence

    HiDrmRoutes(ApiRoutes api) {
        this.api = api;
        licenseMillis = 120_000L;
        trustRoot = TRUST_ROOT;
        refuse = false;
        clear.clear();
    }

    Object handle(String route, Map user, String pid, Map body) {
        if (route.equals("config"))
            return obj("trust_root", trustRoot, "trust_bundle", obj("version", 1, "keySystem", "org.berry.hidrm.software.v1",
                    "issuer", "stand-in", "root", trustRoot, "licenseSeconds", licenseMillis / 1000));
        if (route.equals("enroll")) {
            if (!str(body, "y").matches("[0-9a-f]{16}")) throw new ApiRoutes.Fail(400, "invalid_identity", "Identidade publica ausente.");
            String deviceId = "dev_" + sha256(str(user, "id") + "|" + Json.write(body)).substring(0, 24);
            devices.put(deviceId, str(user, "id"));
            keys.put(deviceId, Long.parseUnsignedLong(str(body, "y"), 16));
            return obj("device_id", deviceId);
        }
        if (!route.matches("challenge|license|stop")) throw new ApiRoutes.Fail(404, "not_found", "Rota desconhecida.");
        String deviceId = str(body, "deviceId");
        if (!str(user, "id").equals(devices.get(deviceId))) throw new ApiRoutes.Fail(403, "device_unknown", "Dispositivo nao registrado.");
        Map[] pair = api.episode(str(body, "episodeId"));
        if (pair == null) throw new ApiRoutes.Fail(404, "episode_not_found", "Episodio nao encontrado.");
        api.visibleAnime(user, pid, str(pair[0], "id"));
        String assetId = str(body, "assetId");
        if (!"hidrm".equals(pair[1].get("stream")) || !str(pair[1], "assetId").equals(assetId))
            throw new ApiRoutes.Fail(403, "asset_mismatch", "Conteudo nao protegido por HiDRM.");
        if (route.equals("challenge")) {
            String challenge = ApiRoutes.token(24);
            challenges.put(challenge, new String[]{deviceId, assetId, String.valueOf(ApiRoutes.now() + 60_000L)});
            return obj("challenge", challenge, "expiresIn", 60);
        }
        Map request = map(body.get(route.equals("stop") ? "stop" : "license"));
        if (request == null) throw new ApiRoutes.Fail(400, "invalid_request", "Pedido HiDRM ausente.");
        if (route.equals("stop")) return obj("ok", true, "stopped", open.remove(deviceId + "|" + assetId) != null);
        // The native request must give back a live challenge issued to this device for this asset; it is spent here.
        String[] issued = challenges.remove(str(request, "challenge"));
        if (issued == null || !issued[0].equals(deviceId) || !issued[1].equals(assetId) || Long.parseLong(issued[2]) < ApiRoutes.now()
                || request.containsKey("asset") && !assetId.equals(request.get("asset")))
            throw new ApiRoutes.Fail(403, "challenge_invalid", "Desafio HiDRM invalido ou expirado.");
        if (refuse) throw new ApiRoutes.Fail(403, "license_refused", "Licenca HiDRM recusada.");
        long t = ApiRoutes.now();
        BigInteger r = new BigInteger(60, new SecureRandom()).add(BigInteger.TWO);
        long share = G.modPow(r, P).longValue(), shared = BigInteger.valueOf(keys.get(deviceId)).modPow(r, P).longValue();
        Map licence = obj("license_id", "lic_" + ApiRoutes.token(12), "key_system", "org.berry.hidrm.software.v1", "device_id", deviceId,
                "asset", assetId, "episodeId", str(body, "episodeId"), "challenge", str(request, "challenge"),
                "issuedAt", t, "expiresAt", t + licenseMillis, "request", request, "ephemeral", String.format("%016x", share),
                "wrapped_key", String.format("%016x", contentKey(assetId) ^ mix(shared ^ fnv(str(request, "challenge")))));
        open.put(deviceId + "|" + assetId, licence);
        return licence;
    }

    long contentKey(String asset) {
        return mix(fnv(asset) ^ secret);
    }

    /** The nonce an init segment of asset's representation carries in its "bkid" box. */
    byte[] nonce(String asset, String rep) {
        return ByteBuffer.allocate(8).putLong(mix(fnv(asset + "/" + rep) ^ ~secret)).array();
    }

    /** Encrypts a media segment's payload in place and returns its moof payload (iv, check). */
    byte[] protect(String asset, String rep, String file, byte[] payload) {
        clear.put(asset + "/" + file, payload.clone());
        long tk = mix(contentKey(asset) ^ ByteBuffer.wrap(nonce(asset, rep)).getLong()), iv = mix(fnv(file) ^ secret);
        for (int i = 0; i < payload.length; i++) payload[i] ^= (byte) (mix((tk ^ iv) + (i / 8 + 1) * 0x9E3779B97F4A7C15L) >>> (8 * (i % 8)));
        return ByteBuffer.allocate(16).putLong(iv).putLong(mix(tk ^ iv)).array();
    }

    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    static long fnv(String text) {
        long h = 0xcbf29ce484222325L;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) h = (h ^ (b & 0xFF)) * 0x100000001b3L;
        return h;
    }

    static String sha256(String text) {
        try {
            return StandInServer.hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
