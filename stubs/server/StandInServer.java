// Stand-in for the app's outside hosts app.example (API), updates.example (release feed), streaming.example (streams, fonts, licence, APK) and media.example (artwork): one https server on 127.0.0.1:443 that dispatches by Host header.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;

import javax.net.ssl.*;

import static server.Json.*;

/**
 * Start: {@code StandInServer.start()} (port 443) or {@code java -cp <classes> server.StandInServer [port]}.
 * The client JVM needs {@code -Djdk.net.hosts.file=stubs/server/hosts}, and trusts the server through
 * {@code <standin.dir>/truststore.p12} (password changeit), which start() writes and sets as
 * javax.net.ssl.trustStore unless that is already set. System properties: standin.dir (default
 * target/standin), standin.seed (default stubs/server/seed.json), standin.aapt, standin.frameworkRes.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class StandInServer {
    public static final String PASSWORD = "changeit";
    /** Access-token lifetime (ms) for new tokens; settable. */
    public static volatile long accessTokenMillis = 300_000L;
    /** Seconds before a verification code may be resent; settable. */
    public static volatile int retryAfterSeconds = 30;
    /** The release feed's object (settable); null makes the feed answer 404 ("not configured"). */
    public static volatile Map<String, Object> release;
    /** The APK that release.url names; certificate: DER of the server's certificate, which also signs the APK. */
    public static volatile byte[] apk, certificate;
    /** Test hooks: apkCut >= 0 drops the APK download's connection after that many bytes; mediaType/mediaBody replace the artwork answer, mediaChunked sends it without a length. */
    public static volatile int apkCut = -1;
    public static volatile String mediaType;
    public static volatile byte[] mediaBody;
    public static volatile boolean mediaChunked;
    public static File dir;
    static volatile ApiRoutes api;
    static HttpsServer server;
    static ExecutorService executor;
    static final Map<String, String> contexts = new ConcurrentHashMap<>(); // x-berry-context token -> episode id
    static final Map<String, String> drmSessions = new ConcurrentHashMap<>(); // Widevine session token -> user id
    /** DRM test hooks: watchPlayer's entries replace those of watch's player object; widevineRequests records each licence request's headers. */
    public static final Map<String, Object> watchPlayer = new ConcurrentHashMap<>();
    public static final List<Map<String, String>> widevineRequests = new CopyOnWriteArrayList<>();

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("[stand-in] https on 127.0.0.1:" + server.getAddress().getPort() + ", certificate " + new File(dir, "cert.pem"));
        Thread.currentThread().join();
    }

    public static void start() throws Exception {
        start(443);
    }

    /** Starts with fresh state from the seed; does nothing if already running. */
    public static synchronized void start(int port) throws Exception {
        if (server != null) return;
        // A copy loaded by another class loader (another Robolectric sandbox) may hold the port: stop it first.
        if (System.getProperties().get("standin.stop") instanceof Runnable) ((Runnable) System.getProperties().get("standin.stop")).run();
        dir = new File(System.getProperty("standin.dir", "target/standin")).getAbsoluteFile();
        Map seed = map(Json.parse(Files.readString(new File(System.getProperty("standin.seed", "stubs/server/seed.json")).toPath())));
        accessTokenMillis = Json.num(seed, "accessTokenSeconds", 300) * 1000L;
        retryAfterSeconds = (int) Json.num(seed, "retryAfterSeconds", 30);
        contexts.clear();
        drmSessions.clear();
        watchPlayer.clear();
        widevineRequests.clear();
        api = new ApiRoutes(seed);
        SSLContext tls = tls();
        release = null;
        apkCut = -1;
        mediaType = null;
        mediaBody = null;
        mediaChunked = false;
        Map r = map(seed.get("release"));
        if (r != null) {
            r = new LinkedHashMap(r);
            apk = buildApk(str(r, "packageName"), Json.num(r, "versionCode", 0), str(r, "versionName"), Json.num(r, "minSdk", 28));
            r.put("bytes", (long) apk.length);
            r.put("url", "https://streaming.example/downloads/player/player-" + str(r, "versionName") + ".apk");
            r.put("sha256", sha256(apk));
            release = r;
        }
        HttpsServer created = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        created.setHttpsConfigurator(new HttpsConfigurator(tls));
        created.createContext("/", StandInServer::dispatch);
        created.setExecutor(executor = Executors.newCachedThreadPool());
        created.start();
        server = created;
        System.getProperties().put("standin.stop", (Runnable) StandInServer::stop);
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        System.getProperties().remove("standin.stop");
    }

    /** The last verification code sent to this address (the stand-in's outbox), or null. */
    public static String lastCode(String email) {
        synchronized (api) {
            return api.outbox.get(email.trim().toLowerCase());
        }
    }

    /** Makes every issued access token expired, so the next API call gets 401 and the app refreshes. */
    public static void expireAccessTokens() {
        api.expireAccessTokens();
    }

    static void dispatch(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            if (host.equals("app.example")) api.handle(ex);
            else if (host.equals("updates.example")) updates(ex);
            else if (host.equals("streaming.example")) streaming(ex);
            else if (host.equals("media.example")) media(ex);
            else error(ex, 421, "unknown_host", "Host desconhecido: " + host);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                error(ex, 500, "internal", String.valueOf(t));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // ---- responses ----

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        json(ex, status, obj("error", obj("code", code, "message", message)));
    }

    /** Sends bytes, honouring one "Range: bytes=a-b" with 206. */
    static void ranged(HttpExchange ex, String type, byte[] body) throws IOException {
        Matcher m = Pattern.compile("bytes=(\\d{1,9})-(\\d{0,9})").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        // HTTP answers a start past the end with 416 and ignores a reversed range, giving 200.
        // Here both give 206. For a 100-byte body, bytes=500- gives an empty body with
        // Content-Range bytes 100-99/100, and bytes=9-3 gives no bytes with bytes 9-3/100.
        int from = m.matches() ? Math.min(Integer.parseInt(m.group(1)), body.length) : 0;
        int to = m.matches() && !m.group(2).isEmpty() ? Math.min(Integer.parseInt(m.group(2)) + 1, body.length) : body.length;
        if (m.matches()) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + body.length);
        send(ex, m.matches() ? 206 : 200, type, Arrays.copyOfRange(body, from, Math.max(from, to)));
    }

    // ---- updates.example ----

    static void updates(HttpExchange ex) throws IOException {
        Map<String, Object> current = release;
        if (!ex.getRequestURI().getPath().equals("/downloads/tv/release-stable.json")) error(ex, 404, "not_found", "Arquivo nao encontrado.");
        else if (current == null) error(ex, 404, "not_configured", "Nenhum canal de atualizacao.");
        else json(ex, 200, obj("release", current));
    }

    /**
     * With aapt and framework-res.apk this is an APK whose binary manifest names the package, versionCode
     * and minSdk, signed by jarsigner with the server's key; otherwise a plain zip (passes size and sha256
     * checks, not a package parser). Reused while the manifest is unchanged.
     */
    static byte[] buildApk(String pkg, long versionCode, String versionName, long minSdk) throws Exception {
        File work = new File(dir, "apk"), assets = new File(work, "assets"), manifestFile = new File(work, "AndroidManifest.xml"), out = new File(work, "player.apk");
        String manifest = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\" android:versionCode=\""
                + versionCode + "\" android:versionName=\"" + versionName + "\">\n<uses-sdk android:minSdkVersion=\"" + minSdk
                + "\" android:targetSdkVersion=\"35\"/>\n<application android:label=\"Berry\"/>\n</manifest>\n";
        if (out.isFile() && manifestFile.isFile() && Files.readString(manifestFile.toPath()).equals(manifest)) return Files.readAllBytes(out.toPath());
        assets.mkdirs();
        out.delete();
        Files.writeString(manifestFile.toPath(), manifest);
        byte[] pad = new byte[4096];
        new Random(versionCode).nextBytes(pad); // incompressible, so the APK is over the feed's 1000-byte minimum
        Files.write(new File(assets, "pad.bin").toPath(), pad);
        if (run(System.getProperty("standin.aapt", "aapt"), "package", "-f", "-M", manifestFile.getPath(), "-A", assets.getPath(), "-I",
                System.getProperty("standin.frameworkRes", "/usr/share/android-framework-res/framework-res.apk"), "-F", out.getPath()) && out.isFile()) {
            run(tool("jarsigner"), "-keystore", new File(dir, "server.p12").getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-digestalg", "SHA-256", "-sigalg", "SHA256withRSA", out.getPath(), "standin");
            return Files.readAllBytes(out.toPath());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/pad.bin"));
            zip.write(pad);
        }
        return bytes.toByteArray();
    }

    // ---- TLS ----

    /** Creates once (keytool) a self-signed RSA key for the four names; writes truststore.p12 and cert.pem beside it. */
    static SSLContext tls() throws Exception {
        dir.mkdirs();
        File keys = new File(dir, "server.p12"), trustFile = new File(dir, "truststore.p12");
        if (!keys.isFile() && !run(tool("keytool"), "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Berry stand-in", "-ext", "SAN=dns:app.example,dns:updates.example,dns:streaming.example,dns:media.example",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        java.security.cert.Certificate cert = ks.getCertificate("standin");
        trust.load(null, null);
        trust.setCertificateEntry("standin", cert);
        certificate = cert.getEncoded();
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        Files.writeString(new File(dir, "cert.pem").toPath(), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD.toCharArray());
        // The first provider's TLS: with Conscrypt put first (Robolectric), the JDK's own SSLEngine fails to initialise.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static String tool(String name) {
        File f = new File(System.getProperty("java.home"), "bin/" + name);
        return f.isFile() ? f.getPath() : name;
    }

    static boolean run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- streaming.example ----

    /** watch's "player": externalEmbed(+Url), streamUrl, streamContextToken, mimeType, drm, codex_subtitle_tracks. */
    static Map player(Map user, Map ep) {
        String id = str(ep, "id"), kind = str(ep, "stream"), base = "https://streaming.example/media/" + id + "/", context = ApiRoutes.token(24);
        if (kind.equals("external"))
            return obj("externalEmbed", true, "externalEmbedUrl", "https://streaming.example/embed/" + id, "streamUrl", "", "mimeType", "");
        contexts.put(context, id);
        boolean hls = kind.equals("hls");
        Map player = obj("externalEmbed", false, "streamUrl", base + (hls ? "master.m3u8" : "manifest.mpd"), "streamContextToken", context,
                "mimeType", hls ? "application/x-mpegURL" : "application/dash+xml");
        if (kind.equals("hidrm")) player.put("drm", obj("keySystem", "org.berry.hidrm.software.v1", "assetId", ep.get("assetId")));
        if (kind.equals("widevine")) {
            String session = ApiRoutes.token(32);
            drmSessions.put(session, str(user, "id"));
            player.put("drm", obj("keySystem", "com.widevine.alpha", "licenseUrl", "/api/drm/widevine/license", "sessionToken", session));
        }
        List tracks = new ArrayList();
        for (Object o : list(api.seed.get("subtitles"))) {
            Map s = map(o);
            String lang = str(s, "language"), format = str(s, "format");
            List fonts = new ArrayList();
            for (Object f : list(s.get("fonts"))) fonts.add(base + "fonts/" + f);
            tracks.add(obj("url", base + "subs/" + lang + "." + format, "language", lang, "format", format, "sha256", sha256(subtitle(ep, lang, format)),
                    "font_urls", fonts, "disposition", obj("forced", Json.num(s, "forced", 0), "hearing_impaired", Json.num(s, "hearing_impaired", 0))));
        }
        player.put("codex_subtitle_tracks", tracks);
        player.putAll(watchPlayer);
        return player;
    }

    /** /media/{episode}/... needs the x-berry-context that watch issued for that episode (401 absent, 403 other). */
    static void streaming(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, Object> r = release;
        if (path.equals("/api/drm/widevine/license")) {
            widevine(ex);
            return;
        }
        if (r != null && path.equals(URI.create(str(r, "url")).getPath()) && apkCut >= 0) {
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk, 0, apkCut);
            return;
        }
        if (r != null && path.equals(URI.create(str(r, "url")).getPath())) {
            send(ex, 200, "application/vnd.android.package-archive", apk);
            return;
        }
        Matcher m = Pattern.compile("/(media|embed)/([A-Za-z0-9_-]+)(?:/(.+))?").matcher(path);
        Map[] pair = m.matches() ? api.episode(m.group(2)) : null;
        if (pair == null) {
            error(ex, 404, "not_found", "Arquivo nao encontrado.");
            return;
        }
        Map ep = pair[1];
        String id = str(ep, "id"), file = String.valueOf(m.group(3)), context = ex.getRequestHeaders().getFirst("x-berry-context");
        if (m.group(1).equals("embed")) {
            // The page's video element has no src or source child, so it shows controls but plays
            // nothing.
            send(ex, 200, "text/html; charset=utf-8", ("<!doctype html><html><head><meta charset=\"utf-8\"><title>" + ep.get("title")
                    + "</title></head><body style=\"background:#000;color:#fff\"><h1>" + pair[0].get("title") + "</h1><p>" + ep.get("title")
                    + "</p><video controls width=\"100%\"></video></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (context == null || context.isEmpty()) {
            error(ex, 401, "context_required", "Cabecalho x-berry-context ausente.");
        } else if (!id.equals(contexts.get(context))) {
            error(ex, 403, "context_invalid", "Contexto de reproducao invalido.");
        } else {
            stream(ex, ep, file);
        }
    }

    static void stream(HttpExchange ex, Map ep, String file) throws IOException {
        String id = str(ep, "id");
        long duration = Json.num(ep, "durationSeconds", 24);
        int segments = (int) Math.max(1, (duration + 3) / 4);
        Matcher seg = Pattern.compile("(video|audio|v0)/seg-(\\d{1,4})\\.(m4s|ts)").matcher(file);
        Matcher sub = Pattern.compile("subs/([A-Za-z-]+)\\.(ass|ssa|srt|vtt)").matcher(file);
        String asset = "hidrm".equals(ep.get("stream")) ? str(ep, "assetId") : null;
        if (file.equals("master.m3u8")) {
            ranged(ex, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aac\",LANGUAGE=\"ja\",NAME=\"Japones\",CHANNELS=\"2\",DEFAULT=YES,AUTOSELECT=YES\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"aac\"\nv0/index.m3u8\n").getBytes(StandardCharsets.UTF_8));
        } else if (file.equals("v0/index.m3u8")) {
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:1\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int k = 1; k <= segments; k++) b.append("#EXTINF:").append(Math.min(4, duration - 4L * (k - 1))).append(".0,\nseg-").append(k).append(".ts\n");
            ranged(ex, "application/vnd.apple.mpegurl", b.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        } else if (file.equals("manifest.mpd")) {
            ranged(ex, "application/dash+xml", mpd(str(ep, "stream"), duration).getBytes(StandardCharsets.UTF_8));
        } else if (file.matches("(video|audio)/init\\.mp4")) {
            // The moov box is empty, with no mvhd or trak inside, so an ISO BMFF reader finds no
            // tracks. bkid is not a box type ISO BMFF defines, and a reader that walks boxes by
            // their size skips it.
            ranged(ex, "video/mp4", concat(box("ftyp", ascii("iso6\0\0\0\0iso6dash")), box("moov", new byte[0]),
                    asset == null ? new byte[0] : box("bkid", api.hidrm.nonce(asset, file.substring(0, file.indexOf('/'))))));
        } else if (seg.matches() && Integer.parseInt(seg.group(2)) >= 1 && Integer.parseInt(seg.group(2)) <= segments
                && seg.group(3).equals(seg.group(1).equals("v0") ? "ts" : "m4s")) {
            byte[] payload = new byte[seg.group(1).equals("audio") ? 2048 : 188 * 44];
            // The bytes come from Random seeded with the String hash of episode id plus path. Each
            // request for a file repeats the same bytes, but they are not encoded media.
            new Random((id + file).hashCode()).nextBytes(payload);
            if (seg.group(3).equals("ts")) {
                // Each 188-byte packet gets sync byte 0x47, PID 0x1FFF and the payload-only flag.
                // MPEG-TS reserves that PID for null packets, which a demuxer discards, so these
                // segments carry no audio or video.
                for (int k = 0; k < payload.length; k += 188) System.arraycopy(new byte[]{0x47, 0x1F, (byte) 0xFF, 0x10}, 0, payload, k, 4); // null packets
                ranged(ex, "video/mp2t", payload);
            } else {
                byte[] moof = asset == null ? new byte[0] : api.hidrm.protect(asset, seg.group(1), file, payload); // HiDRM: payload encrypted
                // The moof holds only the raw bytes from protect, or nothing, instead of the mfhd
                // and traf child boxes ISO BMFF places there. No sample table describes the mdat.
                ranged(ex, "video/iso.segment", concat(box("styp", ascii("msdh\0\0\0\0msdhmsix")), box("moof", moof), box("mdat", payload)));
            }
        } else if (sub.matches()) {
            ranged(ex, sub.group(2).equals("vtt") ? "text/vtt; charset=utf-8" : "text/plain; charset=utf-8", subtitle(ep, sub.group(1), sub.group(2)));
        } else if (file.matches("fonts/[A-Za-z0-9_-]+\\.(ttf|otf)")) {
            // sfnt header (version 1.0, no tables) then the name: raw bytes for AssHandler.addFont.
            ranged(ex, "font/ttf", concat(new byte[]{0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, file.substring(6).getBytes(StandardCharsets.US_ASCII)));
        } else {
            error(ex, 404, "not_found", "Arquivo nao encontrado.");
        }
    }

    /** Static DASH with SegmentTemplate routes <rep>/init.mp4 and <rep>/seg-$Number$.m4s, as PlayerUtils.sanitizeDashManifest requires. */
    static String mpd(String kind, long duration) {
        // The Widevine element names the system ID but carries no cenc:pssh or default_KID. The
        // init segments hold no pssh box either, so the stream itself gives a player no Widevine
        // initialisation data.
        String protection = kind.equals("widevine") ? "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\" value=\"Widevine\"/>"
                : kind.equals("hidrm") ? "<ContentProtection schemeIdUri=\"urn:berry:hidrm:software:v1\" value=\"org.berry.hidrm.software.v1\"/>" : "";
        String template = "<SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\"/>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" minBufferTime=\"PT2S\" mediaPresentationDuration=\"PT"
                + duration + "S\">\n<Period id=\"0\" start=\"PT0S\">\n<AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">"
                + protection + "<Representation id=\"video\" bandwidth=\"800000\" codecs=\"avc1.64001f\" width=\"1280\" height=\"720\">" + template
                + "</Representation></AdaptationSet>\n<AdaptationSet id=\"1\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"ja\">" + protection
                + "<Representation id=\"audio\" bandwidth=\"128000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\">"
                + "<AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>" + template
                + "</Representation></AdaptationSet>\n</Period>\n</MPD>\n";
    }

    static byte[] subtitle(Map ep, String lang, String format) {
        // Every track, in any of the four formats, holds one cue from 1 s to 4 s. Its text is the
        // episode title with the language in brackets.
        String line = ep.get("title") + " (" + lang + ")";
        return (format.matches("ass|ssa") ? "[Script Info]\nScriptType: v4.00+\nPlayResX: 1280\nPlayResY: 720\n\n[V4+ Styles]\n"
                + "Format: Name, Fontname, Fontsize, PrimaryColour, OutlineColour, BackColour, Bold, Italic, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding\n"
                + "Style: Default,BerrySans,48,&H00FFFFFF,&H00000000,&H80000000,0,0,1,2,0,2,40,40,40,1\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\nDialogue: 0,0:00:01.00,0:00:04.00,Default,,0,0,0,," + line + "\n"
                : format.equals("srt") ? "1\n00:00:01,000 --> 00:00:04,000\n" + line + "\n"
                : "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\n" + line + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** Checks the bearer token and the watch-issued x-berry-drm-session; a good request gets a licence (own bytes: the stand-in holds no Widevine keys). */
    static void widevine(HttpExchange ex) throws IOException {
        Map<String, String> seen = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : List.of("Authorization", "Origin", "User-Agent", "x-berry-drm-session"))
            if (ex.getRequestHeaders().getFirst(name) != null) seen.put(name, ex.getRequestHeaders().getFirst(name));
        widevineRequests.add(seen);
        ApiRoutes.Session session = null;
        try {
            synchronized (api) {
                session = api.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (ApiRoutes.Fail f) {
            error(ex, f.status, f.code, f.getMessage());
            return;
        }
        String drm = ex.getRequestHeaders().getFirst("x-berry-drm-session");
        if (!ex.getRequestMethod().equals("POST")) error(ex, 405, "method_not_allowed", "Use POST.");
        else if (drm == null || !session.userId.equals(drmSessions.get(drm))) error(ex, 403, "drm_session_invalid", "Sessao DRM invalida.");
        else {
            byte[] challenge = ex.getRequestBody().readAllBytes();
            if (challenge.length == 0) error(ex, 400, "challenge_missing", "Desafio de licenca ausente.");
            else send(ex, 200, "application/octet-stream", ("BERRY-WV-LICENSE " + sha256(challenge)).getBytes(StandardCharsets.US_ASCII));
        }
    }

    // ---- media.example ----

    /** /{media|images|uploads|brand}/... -> a generated PNG (posters 240x360, avatars 128x128, else 320x180). */
    static void media(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!ex.getRequestMethod().matches("GET|HEAD") || !path.matches("/(media|images|uploads|brand)/[A-Za-z0-9/_.-]+") || path.contains("..")) {
            error(ex, 404, "not_found", "Imagem nao encontrada.");
            return;
        }
        int w = path.contains("poster") ? 240 : path.contains("avatar") ? 128 : 320, h = path.contains("poster") ? 360 : path.contains("avatar") ? 128 : 180;
        ex.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
        byte[] body = mediaBody == null ? png(w, h, path.hashCode()) : mediaBody;
        if (!mediaChunked) {
            send(ex, 200, mediaType == null ? "image/png" : mediaType, body);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", mediaType == null ? "image/png" : mediaType);
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** An 8-bit RGB PNG with a gradient whose colours come from seed. */
    static byte[] png(int w, int h, int seed) {
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0, o = 0; y < h; y++, o++)
            for (int x = 0; x < w; x++) {
                raw[++o] = (byte) ((seed & 0xFF) * y / h);
                raw[++o] = (byte) (((seed >> 8) & 0xFF) * x / w);
                raw[++o] = (byte) (seed >> 16);
            }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        return concat(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array()),
                chunk("IDAT", z.toByteArray()), chunk("IEND", new byte[0]));
    }

    static byte[] chunk(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        return ByteBuffer.allocate(12 + data.length).putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data).putInt((int) crc.getValue()).array();
    }

    static byte[] box(String type, byte[] data) {
        return ByteBuffer.allocate(8 + data.length).putInt(8 + data.length).put(ascii(type)).put(data).array();
    }

    static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder b = new StringBuilder();
        for (byte x : data) b.append(String.format("%02x", x));
        return b.toString();
    }
}
