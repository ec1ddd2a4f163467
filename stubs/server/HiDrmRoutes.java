// Stand-in for the HiDRM routes of https://app.example/api/mobile/v1/hidrm/ (enroll, config, challenge, license, stop) that HiDrmSession calls; licences carry no key material.
package server;

import java.nio.charset.*;
import java.security.*;
import java.util.*;

import static server.Json.*;

/**
 * enroll {native "public" object} -> {device_id}; config {} -> {trust_root, trust_bundle};
 * challenge {deviceId, episodeId, assetId} -> {challenge}; license {deviceId, episodeId, assetId,
 * license: native request carrying "challenge" (and "asset" if any)} -> licence for native "open"
 * with expiresAt (ms); stop {deviceId, episodeId, assetId, stop: native request} -> {ok, stopped}.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class HiDrmRoutes {
    public static final String TRUST_ROOT = "b6WlPHA4SKrO48rdzDjRMTwDO7Y8w_Pep4P8PY7Vca0";
    /** Licence lifetime; settable so renewal and expiry can be driven. */
    public static volatile long licenseMillis = 120_000L;

    final ApiRoutes api;
    final Map<String, String> devices = new HashMap<>(); // device_id -> user id
    final Map<String, String[]> challenges = new HashMap<>(); // challenge -> {deviceId, assetId, expiresAt}
    final Map<String, Map> open = new HashMap<>(); // deviceId|assetId -> licence

    HiDrmRoutes(ApiRoutes api) {
        this.api = api;
    }

    Object handle(String route, Map user, String pid, Map body) {
        if (route.equals("config"))
            return obj("trust_root", TRUST_ROOT, "trust_bundle", obj("version", 1, "keySystem", "org.berry.hidrm.software.v1",
                    "issuer", "stand-in", "root", TRUST_ROOT, "licenseSeconds", licenseMillis / 1000));
        if (route.equals("enroll")) {
            if (body.isEmpty()) throw new ApiRoutes.Fail(400, "invalid_identity", "Identidade publica ausente.");
            String deviceId = "dev_" + sha256(str(user, "id") + "|" + Json.write(body)).substring(0, 24);
            devices.put(deviceId, str(user, "id"));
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
        long t = ApiRoutes.now();
        Map licence = obj("license_id", "lic_" + ApiRoutes.token(12), "key_system", "org.berry.hidrm.software.v1", "device_id", deviceId,
                "asset", assetId, "episodeId", str(body, "episodeId"), "challenge", str(request, "challenge"),
                "issuedAt", t, "expiresAt", t + licenseMillis, "request", request);
        open.put(deviceId + "|" + assetId, licence);
        return licence;
    }

    static String sha256(String text) {
        try {
            return StandInServer.hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
