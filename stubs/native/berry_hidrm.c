/*
 * Stand-in for the device's native DRM library libberry_hidrm.so (the HiDRM software key system), which
 * com.garratec.android.HiDrmNative loads. Built from this source by the Maven build with gcc.
 *
 * Its own toy scheme, mirrored by server.HiDrmRoutes (the stand-in licence server):
 *  - identity: a secret x; public: y = G^x mod P (P = 2^61-1), a Diffie-Hellman share sent at enrolment;
 *  - a licence carries the server's share R and the content key wrapped as ck ^ mix(R^x ^ fnv(challenge));
 *  - an init segment registers a representation: its "bkid" box holds a nonce, track key tk = mix(ck ^ nonce);
 *  - a media segment's moof holds iv and a check mix(tk ^ iv); its mdat payload is XORed with ks(tk, iv).
 * Commands take and return JSON; every reply has "ok". decrypt returns NULL when refused.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <time.h>

#define P 0x1FFFFFFFFFFFFFFFULL
#define G 37ULL
#define SLOTS 8
#define REPS 32
#define KEY_SYSTEM "org.berry.hidrm.software.v1"

typedef struct { char name[64]; uint64_t tk; } rep_t;
typedef struct {
    int used, open, gen;
    uint64_t x, ck;
    long long expires_at;
    char device[128], asset[128], challenge[128], license[128];
    rep_t reps[REPS];
} slot_t;

static slot_t slots[SLOTS];
static int generation;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static uint64_t mix(uint64_t z) {
    z = (z ^ (z >> 30)) * 0xbf58476d1ce4e5b9ULL;
    z = (z ^ (z >> 27)) * 0x94d049bb133111ebULL;
    return z ^ (z >> 31);
}
static uint64_t fnv(const char *s) {
    uint64_t h = 0xcbf29ce484222325ULL;
    while (*s) h = (h ^ (unsigned char) *s++) * 0x100000001b3ULL;
    return h;
}
static uint64_t powmod(uint64_t b, uint64_t e) {
    uint64_t r = 1;
    b %= P;
    for (; e; e >>= 1, b = (unsigned __int128) b * b % P)
        if (e & 1) r = (unsigned __int128) r * b % P;
    return r;
}
/* Keystream byte i for key k and iv: 8-byte blocks mix(k ^ iv + (n+1) * golden), little-endian. */
static uint8_t ks(uint64_t k, uint64_t iv, size_t i) {
    return (uint8_t) (mix((k ^ iv) + (i / 8 + 1) * 0x9E3779B97F4A7C15ULL) >> (8 * (i % 8)));
}

/* ---- minimal JSON reading: values are found by key at the top level of an object ---- */
static const char *ws(const char *p) { while (p && (*p == ' ' || *p == '\n' || *p == '\r' || *p == '\t')) p++; return p; }
static const char *skip(const char *p) {
    p = ws(p);
    if (!p || !*p) return NULL;
    if (*p == '"') {
        for (p++; *p && *p != '"'; p++) if (*p == '\\' && !*++p) return NULL;
        return *p ? p + 1 : NULL;
    }
    if (*p == '{' || *p == '[') {
        int depth = 0;
        for (; *p; p++) {
            if (*p == '"') { p = skip(p); if (!p) return NULL; p--; }
            else if (*p == '{' || *p == '[') depth++;
            else if ((*p == '}' || *p == ']') && --depth == 0) return p + 1;
        }
        return NULL;
    }
    while (*p && *p != ',' && *p != '}' && *p != ']' && *p != ' ') p++;
    return p;
}
static const char *field(const char *obj, const char *key) {
    const char *p = ws(obj);
    if (!p || *p != '{') return NULL;
    p = ws(p + 1);
    size_t n = strlen(key);
    while (p && *p == '"') {
        const char *name = p + 1, *end = skip(p);
        if (!end) return NULL;
        p = ws(end);
        if (*p != ':') return NULL;
        const char *value = ws(p + 1);
        if ((size_t) (end - 1 - name) == n && !strncmp(name, key, n)) return value;
        p = ws(skip(value));
        if (!p || *p != ',') return NULL;
        p = ws(p + 1);
    }
    return NULL;
}
/* Copies a string value (escapes \" \\ \/ only, no control characters); 0 when absent or unfit. */
static int str(const char *obj, const char *key, char *out, size_t size) {
    const char *p = field(obj, key);
    size_t n = 0;
    if (!p || *p != '"') return 0;
    for (p++; *p != '"'; p++) {
        char c = *p;
        if (c == '\\') { c = *++p; if (c != '"' && c != '\\' && c != '/') return 0; }
        if ((unsigned char) c < 0x20 || n + 1 >= size) return 0;
        out[n++] = c;
    }
    out[n] = 0;
    return n > 0;
}
static int hex(const char *obj, const char *key, uint64_t *out) {
    char s[32], *end;
    if (!str(obj, key, s, sizeof s) || strlen(s) > 16) return 0;
    *out = strtoull(s, &end, 16);
    return *end == 0;
}
static int num(const char *obj, const char *key, long long *out) {
    const char *p = field(obj, key);
    char *end;
    if (!p || (*p != '-' && (*p < '0' || *p > '9'))) return 0;
    *out = strtoll(p, &end, 10);
    return end != p;
}

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}
static slot_t *find(jlong handle) {
    int i = (int) (handle & 0xFF) - 1;
    if (i < 0 || i >= SLOTS || !slots[i].used || slots[i].gen != (int) (handle >> 8)) return NULL;
    return &slots[i];
}
static void end_licence(slot_t *s) {
    s->open = 0;
    s->ck = 0;
    memset(s->reps, 0, sizeof s->reps);
}

static int run(jlong handle, const char *cmd, const char *in, char *out, size_t size) {
    slot_t *s = find(handle);
    char a[128], b[128], c[128];
    uint64_t u, v;
    long long e;
    if (!strcmp(cmd, "generate")) {
        if (getrandom(&u, sizeof u, 0) != sizeof u) return 0;
        return snprintf(out, size, "{\"ok\":true,\"identity\":{\"v\":1,\"x\":\"%016llx\"}}",
                (unsigned long long) (u % (P - 3) + 2));
    }
    if (!strcmp(cmd, "public")) {
        if (!hex(in, "x", &u) || u < 2 || u >= P) return 0;
        return snprintf(out, size, "{\"ok\":true,\"public\":{\"v\":1,\"y\":\"%016llx\"}}", (unsigned long long) powmod(G, u));
    }
    if (!strcmp(cmd, "create")) {
        /* The trust bundle must name the pinned root and this key system. */
        const char *id = field(in, "identity"), *bundle = field(in, "trust_bundle");
        if (!id || !bundle || !hex(id, "x", &u) || u < 2 || u >= P || !str(in, "device_id", a, sizeof a)
                || !str(in, "trust_root", b, sizeof b) || !str(bundle, "root", c, sizeof c) || strcmp(b, c)
                || !str(bundle, "keySystem", c, sizeof c) || strcmp(c, KEY_SYSTEM)) return 0;
        for (int i = 0; i < SLOTS; i++) {
            if (slots[i].used) continue;
            memset(&slots[i], 0, sizeof slots[i]);
            slots[i].used = 1;
            slots[i].gen = ++generation & 0xFFFFFF;
            slots[i].x = u;
            strcpy(slots[i].device, a);
            return snprintf(out, size, "{\"ok\":true,\"handle\":%lld}", ((long long) slots[i].gen << 8) | (i + 1));
        }
        return 0;
    }
    if (!s) return 0;
    if (!strcmp(cmd, "request")) {
        if (!str(in, "asset", s->asset, sizeof s->asset) || !str(in, "challenge", s->challenge, sizeof s->challenge)) return 0;
        return snprintf(out, size, "{\"ok\":true,\"request\":{\"asset\":\"%s\",\"challenge\":\"%s\",\"device_id\":\"%s\"}}",
                s->asset, s->challenge, s->device);
    }
    if (!strcmp(cmd, "open")) {
        /* The licence must answer this handle's last request; a new licence drops every registration. */
        if (!s->challenge[0] || !str(in, "key_system", a, sizeof a) || strcmp(a, KEY_SYSTEM)
                || !str(in, "device_id", a, sizeof a) || strcmp(a, s->device) || !str(in, "asset", a, sizeof a)
                || strcmp(a, s->asset) || !str(in, "challenge", a, sizeof a) || strcmp(a, s->challenge)
                || !str(in, "license_id", b, sizeof b) || !hex(in, "ephemeral", &u) || !hex(in, "wrapped_key", &v)
                || !num(in, "expiresAt", &e) || u < 2 || u >= P) return 0;
        end_licence(s);
        s->ck = v ^ mix(powmod(u, s->x) ^ fnv(s->challenge));
        s->expires_at = e;
        s->open = 1;
        s->challenge[0] = 0;
        strcpy(s->license, b);
        return snprintf(out, size, "{\"ok\":true,\"expiresAt\":%lld}", e);
    }
    if (!strcmp(cmd, "stop")) {
        /* Ends the server session only: the open licence's key stays until close, a new open or its expiry. */
        if (!s->open) return 0;
        return snprintf(out, size, "{\"ok\":true,\"request\":{\"license_id\":\"%s\",\"asset\":\"%s\",\"device_id\":\"%s\"}}",
                s->license, s->asset, s->device);
    }
    if (!strcmp(cmd, "close")) {
        memset(s, 0, sizeof *s);
        return snprintf(out, size, "{\"ok\":true}");
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_garratec_android_HiDrmNative_command(JNIEnv *env, jclass cls, jlong handle, jstring jcmd, jstring jin) {
    char out[1024];
    (void) cls;
    if (!jcmd || !jin) return NULL;
    const char *cmd = (*env)->GetStringUTFChars(env, jcmd, NULL), *in = (*env)->GetStringUTFChars(env, jin, NULL);
    pthread_mutex_lock(&lock);
    int n = run(handle, cmd, in, out, sizeof out);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jcmd, cmd);
    (*env)->ReleaseStringUTFChars(env, jin, in);
    if (n <= 0 || (size_t) n >= sizeof out) snprintf(out, sizeof out, "{\"ok\":false}");
    return (*env)->NewStringUTF(env, out);
}

/* Top-level ISO-BMFF box of the given type: payload offset and length, or -1. */
static long box(const uint8_t *d, size_t n, const char *type, size_t *len) {
    for (size_t o = 0; o + 8 <= n;) {
        size_t size = (size_t) d[o] << 24 | d[o + 1] << 16 | d[o + 2] << 8 | d[o + 3];
        if (size < 8 || size > n - o) return -1;
        if (!memcmp(d + o + 4, type, 4)) { *len = size - 8; return (long) (o + 8); }
        o += size;
    }
    return -1;
}
static uint64_t be64(const uint8_t *p) {
    uint64_t v = 0;
    for (int i = 0; i < 8; i++) v = v << 8 | p[i];
    return v;
}

/* store: registers the representation from its init segment and returns its track key; else decrypts a media segment. */
JNIEXPORT jbyteArray JNICALL Java_com_garratec_android_HiDrmNative_decrypt(JNIEnv *env, jclass cls, jlong handle, jstring jrep, jbyteArray jdata, jboolean store) {
    (void) cls;
    if (!jrep || !jdata) return NULL;
    size_t n = (size_t) (*env)->GetArrayLength(env, jdata), len;
    uint8_t *d = malloc(n ? n : 1), key[8];
    if (!d) return NULL;
    const char *rep = (*env)->GetStringUTFChars(env, jrep, NULL);
    jbyteArray result = NULL;
    (*env)->GetByteArrayRegion(env, jdata, 0, (jsize) n, (jbyte *) d);
    pthread_mutex_lock(&lock);
    slot_t *s = find(handle);
    rep_t *r = NULL;
    if (s && s->open && now_ms() >= s->expires_at) end_licence(s);
    if (s && s->open && strlen(rep) < sizeof r->name) {
        for (int i = 0; i < REPS; i++)
            if (s->reps[i].name[0] ? !strcmp(s->reps[i].name, rep) : store && !r) r = &s->reps[i];
        long o = store ? box(d, n, "bkid", &len) : box(d, n, "moof", &len);
        if (r && o >= 0 && len >= (store ? 8u : 16u)) {
            if (store) {
                strcpy(r->name, rep);
                r->tk = mix(s->ck ^ be64(d + o));
                for (int i = 0; i < 8; i++) key[i] = (uint8_t) (r->tk >> (56 - 8 * i));
                result = (*env)->NewByteArray(env, 8);
                if (result) (*env)->SetByteArrayRegion(env, result, 0, 8, (jbyte *) key);
                memset(key, 0, sizeof key);
            } else if (r->name[0] && be64(d + o + 8) == mix(r->tk ^ be64(d + o))) {
                uint64_t iv = be64(d + o);
                long m = box(d, n, "mdat", &len);
                if (m >= 0) {
                    for (size_t i = 0; i < len; i++) d[m + i] ^= ks(r->tk, iv, i);
                    result = (*env)->NewByteArray(env, (jsize) n);
                    if (result) (*env)->SetByteArrayRegion(env, result, 0, (jsize) n, (jbyte *) d);
                }
            }
        }
    }
    pthread_mutex_unlock(&lock);
    memset(d, 0, n);
    free(d);
    (*env)->ReleaseStringUTFChars(env, jrep, rep);
    return result;
}
