// Stand-in for the outside host https://app.example/api/mobile/v1/ (the Berry mobile API): auth, profiles, settings, catalog, watch and progress on in-memory state seeded from stubs/server/seed.json.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.security.*;
import java.util.*;

import static server.Json.*;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ApiRoutes {
    static final String BASE = "/api/mobile/v1/", MEDIA = "https://media.example/";
    static final SecureRandom RANDOM = new SecureRandom();

    /** An API error: sent as {"error":{"code","message"}} with this status. */
    public static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        final Map extra = new LinkedHashMap();

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final class Session {
        String id, userId, profileId = "", refreshToken;
        boolean revoked;
    }

    static final class Pending {
        String purpose, email, code;
        long issuedAt;
        int attempts;
        Map data;
    }

    final Map seed;
    final List<Map> users = new ArrayList<>();
    final Map<String, Session> byRefresh = new HashMap<>();
    final Map<String, Object[]> accessTokens = new HashMap<>(); // token -> {Session, expiresAt}
    final Map<String, Pending> pending = new HashMap<>(); // email -> open verification
    final Map<String, String> outbox = new HashMap<>(); // email -> last code sent
    final Map<String, Map<String, Map>> progress = new HashMap<>(); // profile -> episode -> report
    final Map<String, Set<String>> favorites = new HashMap<>(); // profile -> anime ids
    final HiDrmRoutes hidrm = new HiDrmRoutes(this);
    int counter = 100;

    ApiRoutes(Map seed) {
        this.seed = seed;
        for (Object u : list(seed.get("users"))) users.add(map(u));
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        int[] status = {200};
        Object reply;
        try {
            if (!path.startsWith(BASE)) throw new Fail(404, "not_found", "Rota desconhecida.");
            Map body = new LinkedHashMap();
            if (!method.equals("GET") && !method.equals("DELETE")) {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                try {
                    body = text.isBlank() ? body : map(Json.parse(text));
                } catch (RuntimeException e) {
                    body = null;
                }
                if (body == null) throw new Fail(400, "bad_request", "O corpo deve ser um objeto JSON.");
            }
            synchronized (this) {
                reply = route(method, path.substring(BASE.length()), query(ex.getRequestURI().getRawQuery()), body,
                        ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("X-Berry-Profile-Id"), status);
            }
        } catch (Fail f) {
            status[0] = f.status;
            Map top = obj("error", obj("code", f.code, "message", f.getMessage()));
            top.putAll(f.extra);
            reply = top;
        }
        StandInServer.json(ex, status[0], reply);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    Object route(String method, String route, Map<String, String> q, Map body, String auth, String profileHeader, int[] status) {
        String[] p = route.split("/");
        if (p[0].equals("auth")) {
            if (!method.equals("POST")) throw new Fail(405, "method_not_allowed", "Metodo nao permitido.");
            return auth(route.substring(5), body);
        }
        Session s = authenticate(auth);
        Map user = user(s.userId);
        String pid = profileHeader == null || profileHeader.isEmpty() ? s.profileId : profileHeader;
        if (!pid.isEmpty() && profile(user, pid) == null) throw new Fail(403, "profile_forbidden", "Perfil nao pertence a esta conta.");
        boolean byId = route.matches("(profiles|animes|watch)/[^/]+(/favorite)?") && !route.equals("profiles/select");
        switch (method + " " + (byId ? p[0] + "/*" + (p.length > 2 ? "/" + p[2] : "") : route)) {
            case "GET bootstrap": {
                Map r = obj("user", userView(user), "profiles", user.get("profiles"), "activeProfileId", s.profileId);
                if (!s.profileId.isEmpty()) r.put("activeProfile", profile(user, s.profileId));
                return r;
            }
            case "GET profiles":
                return obj("profiles", user.get("profiles"), "activeProfileId", s.profileId);
            case "POST profiles": {
                if (list(user.get("profiles")).size() >= 5) throw new Fail(409, "profile_limit", "Limite de perfis atingido.");
                Map created = obj("id", "p" + (++counter), "name", "", "avatar", MEDIA + "images/avatars/" + counter + ".png", "kids", false);
                editProfile(created, body, true);
                list(user.get("profiles")).add(created);
                status[0] = 201;
                return obj("profile", created);
            }
            case "PATCH profiles/*":
                return obj("profile", editProfile(ownProfile(user, p[1]), body, false));
            case "DELETE profiles/*": {
                Map profile = ownProfile(user, p[1]);
                if (list(user.get("profiles")).size() <= 1) throw new Fail(409, "last_profile", "A conta precisa de um perfil.");
                list(user.get("profiles")).remove(profile);
                progress.remove(p[1]);
                favorites.remove(p[1]);
                for (Session other : byRefresh.values()) if (other.profileId.equals(p[1])) other.profileId = "";
                if (p[1].equals(user.get("lastProfileId"))) user.put("lastProfileId", "");
                return obj("ok", true, "deleted", p[1]);
            }
            case "POST profiles/select":
                s.profileId = str(ownProfile(user, str(body, "profileId")), "id");
                user.put("lastProfileId", s.profileId);
                return obj("activeProfile", profile(user, s.profileId), "activeProfileId", s.profileId, "user", userView(user));
            case "GET settings":
                return obj("user", userView(user), "preferences", user.get("preferences"));
            case "PATCH settings":
                return obj("user", userView(patchSettings(user, body)));
            case "GET home": {
                needProfile(pid);
                List sections = new ArrayList();
                for (Object o : list(seed.get("home"))) {
                    List items = new ArrayList();
                    for (Object id : list(map(o).get("animes"))) {
                        Map a = anime((String) id);
                        if (a != null && visible(user, pid, a)) items.add(summary(a));
                    }
                    sections.add(obj("id", map(o).get("id"), "title", map(o).get("title"), "items", items));
                }
                return obj("profileId", pid, "sections", sections, "continueWatching", watched(pid, false));
            }
            case "GET animes": {
                List all = new ArrayList();
                String term = q.getOrDefault("q", "").toLowerCase();
                for (Object o : list(seed.get("animes")))
                    if (visible(user, pid, map(o)) && str(map(o), "title").toLowerCase().contains(term)) all.add(summary(map(o)));
                int page = (int) Math.max(1, number(q.get("page"), 1)), from = Math.min(all.size(), (page - 1) * 20);
                return obj("items", all.subList(from, Math.min(all.size(), from + 20)), "page", page, "pageSize", 20, "total", all.size());
            }
            case "GET animes/*": {
                Map a = visibleAnime(user, pid, p[1]), view = summary(a), seasons = new LinkedHashMap();
                for (Object e : list(a.get("episodes"))) {
                    Map ep = episodeView(map(e));
                    ep.put("progress", stored(pid, str(ep, "id")));
                    ((List) seasons.computeIfAbsent(ep.get("season"), k -> new ArrayList())).add(ep);
                }
                List out = new ArrayList();
                seasons.forEach((n, eps) -> out.add(obj("number", n, "episodes", eps)));
                view.put("seasons", out);
                view.put("favorite", favorites.getOrDefault(pid, Set.of()).contains(p[1]));
                return obj("anime", view);
            }
            case "POST animes/*/favorite": {
                needProfile(pid);
                visibleAnime(user, pid, p[1]);
                Set<String> set = favorites.computeIfAbsent(pid, k -> new LinkedHashSet<>());
                boolean on = body.get("favorite") instanceof Boolean ? (Boolean) body.get("favorite") : !set.contains(p[1]);
                if (on) set.add(p[1]); else set.remove(p[1]);
                return obj("animeId", p[1], "favorite", on);
            }
            case "GET library": {
                needProfile(pid);
                List favs = new ArrayList();
                for (String id : favorites.getOrDefault(pid, Set.of())) favs.add(summary(anime(id)));
                return obj("profileId", pid, "favorites", favs, "continueWatching", watched(pid, false), "history", watched(pid, true));
            }
            case "GET onboarding/assets":
                return obj("assets", seed.get("onboarding"), "completed", Boolean.TRUE.equals(user.get("onboardingCompleted")));
            case "POST onboarding/complete":
                user.put("onboardingCompleted", true);
                return obj("ok", true, "user", userView(user));
            case "GET watch/*":
                needProfile(pid);
                return watch(user, pid, URLDecoder.decode(p[1], StandardCharsets.UTF_8));
            case "POST progress":
                needProfile(pid);
                return saveProgress(pid, body);
            default:
                if (!route.startsWith("hidrm/") || !method.equals("POST")) throw new Fail(404, "not_found", "Rota desconhecida.");
                needProfile(pid);
                return hidrm.handle(route.substring(6), user, pid, body);
        }
    }

    static long number(String v, long def) {
        try {
            return v == null ? def : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---- auth ----

    Object auth(String route, Map body) {
        String email = str(body, "email").trim().toLowerCase();
        Map user = userByEmail(email);
        switch (route) {
            case "login/start":
                if (user == null || !str(user, "password").equals(str(body, "password")))
                    throw new Fail(401, "invalid_credentials", "E-mail ou senha incorretos.");
                return open("login", email, null);
            case "login/verify":
                check("login", email, body);
                return newSession(user);
            case "register/start":
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "invalid_email", "E-mail invalido.");
                password(body);
                if (user != null) throw new Fail(409, "email_taken", "E-mail ja cadastrado.");
                String name = str(body, "name").trim();
                return open("register", email, obj("name", name.isEmpty() ? email.substring(0, email.indexOf('@')) : name, "password", str(body, "password")));
            case "register/verify": {
                Pending p = check("register", email, body);
                if (user != null) throw new Fail(409, "email_taken", "E-mail ja cadastrado.");
                String id = "" + (++counter);
                user = obj("id", "u" + id, "email", email, "password", p.data.get("password"), "name", p.data.get("name"),
                        "onboardingCompleted", false, "lastProfileId", "p" + id,
                        "preferences", obj("audioLanguage", "ja", "subtitleLanguage", "pt-BR", "autoplay", true),
                        "profiles", new ArrayList(List.of(obj("id", "p" + id, "name", p.data.get("name"), "avatar", MEDIA + "images/avatars/1.png", "kids", false))));
                users.add(user);
                return newSession(user);
            }
            case "password/forgot":
                // Without a code it sends one (same reply for unknown addresses); with code and password it resets and signs in.
                if (str(body, "code").isEmpty())
                    return user == null ? obj("verificationRequired", true, "retryAfter", StandInServer.retryAfterSeconds) : open("reset", email, null);
                password(body);
                check("reset", email, body);
                user.put("password", str(body, "password"));
                for (Session s : new ArrayList<>(byRefresh.values())) if (s.userId.equals(user.get("id"))) revoke(s);
                return newSession(user);
            case "resend": {
                Pending p = pending.get(email);
                if (p == null) throw new Fail(400, "verification_not_started", "Nenhuma verificacao em andamento.");
                long wait = p.issuedAt + StandInServer.retryAfterSeconds * 1000L - now();
                if (wait <= 0) return issue(p);
                Fail f = new Fail(429, "retry_later", "Aguarde para reenviar o codigo.");
                f.extra.put("retryAfter", (wait + 999) / 1000);
                throw f;
            }
            case "refresh": {
                // Rotates: the presented refresh token is spent, a reused or revoked one gets 401.
                Session s = byRefresh.remove(str(body, "refreshToken"));
                if (s == null) throw new Fail(401, "invalid_refresh_token", "Sessao expirada. Entre novamente.");
                s.refreshToken = token(32);
                byRefresh.put(s.refreshToken, s);
                return sessionReply(s);
            }
            case "logout": {
                Session s = byRefresh.get(str(body, "refreshToken"));
                if (s == null) throw new Fail(401, "invalid_refresh_token", "Sessao desconhecida.");
                revoke(s);
                return obj("ok", true);
            }
            default:
                throw new Fail(404, "not_found", "Rota desconhecida.");
        }
    }

    static void password(Map body) {
        if (str(body, "password").length() < 8) throw new Fail(400, "weak_password", "A senha precisa de 8 caracteres.");
    }

    Object open(String purpose, String email, Map data) {
        Pending p = new Pending();
        p.purpose = purpose;
        p.email = email;
        p.data = data;
        pending.put(email, p);
        return issue(p);
    }

    Object issue(Pending p) {
        p.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        p.issuedAt = now();
        p.attempts = 0;
        outbox.put(p.email, p.code);
        System.out.println("[stand-in] " + p.purpose + " code for " + p.email + ": " + p.code);
        return obj("verificationRequired", true, "retryAfter", StandInServer.retryAfterSeconds);
    }

    Pending check(String purpose, String email, Map body) {
        Pending p = pending.get(email);
        if (p == null || !p.purpose.equals(purpose)) throw new Fail(400, "verification_not_started", "Nenhuma verificacao em andamento.");
        if (now() - p.issuedAt > 600_000L) {
            pending.remove(email);
            throw new Fail(410, "code_expired", "O codigo expirou. Peca outro.");
        }
        if (!p.code.equals(str(body, "code"))) {
            if (++p.attempts >= 5) pending.remove(email);
            throw new Fail(401, "invalid_code", "Codigo incorreto.");
        }
        return pending.remove(email);
    }

    Map newSession(Map user) {
        Session s = new Session();
        s.id = "s_" + token(12);
        s.userId = str(user, "id");
        s.profileId = profile(user, str(user, "lastProfileId")) != null ? str(user, "lastProfileId") : "";
        s.refreshToken = token(32);
        byRefresh.put(s.refreshToken, s);
        return sessionReply(s);
    }

    /** {accessToken, refreshToken, sessionId, expiresIn, user, activeProfileId, activeProfile (when one is chosen)}. */
    Map sessionReply(Session s) {
        String access = token(24);
        accessTokens.put(access, new Object[]{s, now() + StandInServer.accessTokenMillis});
        Map user = user(s.userId);
        Map reply = obj("accessToken", access, "refreshToken", s.refreshToken, "sessionId", s.id,
                "expiresIn", StandInServer.accessTokenMillis / 1000, "user", userView(user), "activeProfileId", s.profileId);
        if (!s.profileId.isEmpty()) reply.put("activeProfile", profile(user, s.profileId));
        return reply;
    }

    void revoke(Session s) {
        s.revoked = true;
        byRefresh.remove(s.refreshToken);
        accessTokens.values().removeIf(v -> v[0] == s);
    }

    /** The session of a valid, unexpired bearer token; 401 otherwise. */
    Session authenticate(String header) {
        Object[] entry = header == null || !header.startsWith("Bearer ") ? null : accessTokens.get(header.substring(7));
        if (entry == null || ((Session) entry[0]).revoked) throw new Fail(401, "unauthorized", "Entre na sua conta.");
        if ((Long) entry[1] <= now()) throw new Fail(401, "token_expired", "Token expirado.");
        return (Session) entry[0];
    }

    synchronized void expireAccessTokens() {
        for (Object[] v : accessTokens.values()) v[1] = 0L;
    }

    // ---- users, profiles, settings ----

    Map user(String id) {
        for (Map u : users) if (id.equals(u.get("id"))) return u;
        throw new Fail(401, "unauthorized", "Conta removida.");
    }

    Map userByEmail(String email) {
        for (Map u : users) if (email.equalsIgnoreCase(str(u, "email"))) return u;
        return null;
    }

    static Map userView(Map u) {
        return obj("id", u.get("id"), "name", u.get("name"), "email", u.get("email"), "preferences", u.get("preferences"),
                "onboardingCompleted", Boolean.TRUE.equals(u.get("onboardingCompleted")));
    }

    static Map profile(Map user, String id) {
        for (Object o : list(user.get("profiles"))) if (id.equals(map(o).get("id"))) return map(o);
        return null;
    }

    static Map ownProfile(Map user, String id) {
        Map profile = profile(user, id);
        if (profile == null) throw new Fail(404, "profile_not_found", "Perfil nao encontrado.");
        return profile;
    }

    static void needProfile(String pid) {
        if (pid.isEmpty()) throw new Fail(409, "profile_required", "Escolha um perfil.");
    }

    static Map editProfile(Map profile, Map body, boolean create) {
        String name = str(body, "name").trim();
        if ((create || body.containsKey("name")) && (name.isEmpty() || name.length() > 40)) throw new Fail(400, "invalid_name", "Nome do perfil invalido.");
        if (body.containsKey("avatar") && !str(body, "avatar").startsWith(MEDIA)) throw new Fail(400, "invalid_avatar", "Avatar invalido.");
        if (body.containsKey("kids") && !(body.get("kids") instanceof Boolean)) throw new Fail(400, "invalid_kids", "Valor invalido.");
        if (!name.isEmpty()) profile.put("name", name);
        for (String k : new String[]{"avatar", "kids"}) if (body.containsKey(k)) profile.put(k, body.get(k));
        return profile;
    }

    /** Accepts {name?, preferences?{audioLanguage, subtitleLanguage, autoplay}} or the three keys at the top. */
    static Map patchSettings(Map user, Map body) {
        Map changes = new LinkedHashMap(body), prefs = new LinkedHashMap(map(user.get("preferences")));
        if (map(body.get("preferences")) != null) changes.putAll(map(body.get("preferences")));
        for (String k : new String[]{"audioLanguage", "subtitleLanguage", "autoplay", "name"}) {
            if (!changes.containsKey(k)) continue;
            Object v = changes.get(k);
            if (k.equals("autoplay") ? !(v instanceof Boolean) : k.equals("name") ? str(changes, k).isBlank() || str(changes, k).length() > 60
                    : !str(changes, k).matches("off|[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?")) throw new Fail(400, "invalid_settings", "Valor invalido: " + k);
            (k.equals("name") ? user : prefs).put(k, v);
        }
        user.put("preferences", prefs);
        return user;
    }

    // ---- catalog ----

    Map anime(String id) {
        for (Object o : list(seed.get("animes"))) if (id.equals(map(o).get("id"))) return map(o);
        return null;
    }

    /** {anime, episode} for an episode id, or null. */
    Map[] episode(String id) {
        for (Object o : list(seed.get("animes")))
            for (Object e : list(map(o).get("episodes"))) if (id.equals(map(e).get("id"))) return new Map[]{map(o), map(e)};
        return null;
    }

    /** A kids profile sees only animes marked kids. */
    static boolean visible(Map user, String pid, Map anime) {
        Map profile = pid.isEmpty() ? null : profile(user, pid);
        return profile == null || !Boolean.TRUE.equals(profile.get("kids")) || Boolean.TRUE.equals(anime.get("kids"));
    }

    Map visibleAnime(Map user, String pid, String id) {
        Map a = anime(id);
        if (a == null) throw new Fail(404, "anime_not_found", "Anime nao encontrado.");
        if (!visible(user, pid, a)) throw new Fail(403, "profile_restricted", "Indisponivel neste perfil.");
        return a;
    }

    static Map summary(Map a) {
        String id = str(a, "id");
        return obj("id", id, "title", a.get("title"), "synopsis", a.get("synopsis"), "year", a.get("year"), "genres", a.get("genres"),
                "kids", Boolean.TRUE.equals(a.get("kids")), "posterUrl", MEDIA + "media/posters/" + id + ".png",
                "bannerUrl", MEDIA + "media/banners/" + id + ".png", "episodeCount", list(a.get("episodes")).size());
    }

    static Map episodeView(Map e) {
        return obj("id", e.get("id"), "season", e.get("season"), "number", e.get("number"), "title", e.get("title"),
                "durationSeconds", e.get("durationSeconds"), "thumbnailUrl", MEDIA + "media/episodes/" + str(e, "id") + ".png",
                "available", !Boolean.FALSE.equals(e.get("available")));
    }

    Map stored(String pid, String episodeId) {
        return progress.getOrDefault(pid, Map.of()).get(episodeId);
    }

    /** Stored reports of a profile, newest first: the unfinished ones or the completed ones. */
    List watched(String pid, boolean completed) {
        List<Map> reports = new ArrayList<>(progress.getOrDefault(pid, Map.of()).values());
        reports.sort((a, b) -> Long.compare(Json.num(b, "updatedAt", 0), Json.num(a, "updatedAt", 0)));
        List out = new ArrayList();
        for (Map r : reports) {
            if (Boolean.TRUE.equals(r.get("completed")) != completed) continue;
            Map[] pair = episode(str(r, "episodeId"));
            out.add(obj("anime", summary(pair[0]), "episode", episodeView(pair[1]), "progress", r));
        }
        return out;
    }

    // ---- playback ----

    /** watch/{id}: profileId, anime, episode, navigation{previous?, next?}, seasonEpisodes, preferences, player, progress?. */
    Object watch(Map user, String pid, String episodeId) {
        Map[] pair = episode(episodeId);
        if (pair == null) throw new Fail(404, "episode_not_found", "Episodio nao encontrado.");
        visibleAnime(user, pid, str(pair[0], "id"));
        Map ep = pair[1];
        if (Boolean.FALSE.equals(ep.get("available"))) throw new Fail(410, "episode_unavailable", "Episodio indisponivel.");
        List all = list(pair[0].get("episodes")), season = new ArrayList();
        for (Object o : all) if (map(o).get("season").equals(ep.get("season"))) season.add(episodeView(map(o)));
        Map navigation = new LinkedHashMap();
        int index = all.indexOf(ep);
        if (index > 0) navigation.put("previous", link(map(all.get(index - 1))));
        for (int k = index + 1; k < all.size() && !navigation.containsKey("next"); k++)
            if (!Boolean.FALSE.equals(map(all.get(k)).get("available"))) navigation.put("next", link(map(all.get(k))));
        Map reply = obj("profileId", pid, "anime", obj("id", pair[0].get("id"), "title", pair[0].get("title")),
                "episode", episodeView(ep), "navigation", navigation, "seasonEpisodes", season,
                "preferences", user.get("preferences"), "player", StandInServer.player(user, ep));
        if (stored(pid, episodeId) != null) reply.put("progress", stored(pid, episodeId));
        return reply;
    }

    static Map link(Map e) {
        return obj("id", e.get("id"), "title", e.get("title"), "season", e.get("season"), "number", e.get("number"));
    }

    /** progress {episodeId, positionSeconds, durationSeconds, completed, profileId}: stored per profile, returned by watch. */
    Object saveProgress(String pid, Map body) {
        String episodeId = str(body, "episodeId");
        if (episode(episodeId) == null) throw new Fail(404, "episode_not_found", "Episodio nao encontrado.");
        if (body.containsKey("profileId") && !pid.equals(body.get("profileId"))) throw new Fail(409, "profile_mismatch", "O relatorio e de outro perfil.");
        if (!(body.get("positionSeconds") instanceof Number) || Json.num(body, "positionSeconds", -1) < 0
                || body.containsKey("durationSeconds") && !(body.get("durationSeconds") instanceof Number))
            throw new Fail(400, "invalid_progress", "Posicao invalida.");
        Map report = obj("episodeId", episodeId, "positionSeconds", Json.num(body, "positionSeconds", 0),
                "durationSeconds", Json.num(body, "durationSeconds", 0), "completed", Boolean.TRUE.equals(body.get("completed")), "updatedAt", now());
        progress.computeIfAbsent(pid, k -> new HashMap<>()).put(episodeId, report);
        return obj("ok", true, "progress", report);
    }
}
