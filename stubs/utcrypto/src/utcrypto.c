/*
 * Stand-in for the native crypto library libutcrypto (JNI for auth.utauthd.Crypto). No real key
 * store or cipher suite can be had here: this one computes every answer from its inputs.
 * Diffie-Hellman runs over the fixed prime p = 2^61 - 1 with generator 3; the server's secret is
 * derived from the private key (random bytes from loadPrivateKey) and the server random, so that
 * genMasterKey derives it again from dR. Hashes are a keyed 64-bit FNV-1a with a final mix, two
 * seeds giving 128 bits. All output is lower-case hex.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const uint64_t P = 2305843009213693951ULL; /* 2^61 - 1 */
static const uint64_t G = 3;

static unsigned char private_key[32];

static void random_bytes(unsigned char *buf, size_t n)
{
    FILE *f = fopen("/dev/urandom", "rb");
    if (f == NULL || fread(buf, 1, n, f) != n) {
        size_t i;
        for (i = 0; i < n; i++)
            buf[i] = (unsigned char)rand();
    }
    if (f != NULL)
        fclose(f);
}

static void to_hex(const unsigned char *buf, size_t n, char *out)
{
    static const char digits[] = "0123456789abcdef";
    size_t i;
    for (i = 0; i < n; i++) {
        out[2 * i] = digits[buf[i] >> 4];
        out[2 * i + 1] = digits[buf[i] & 0xf];
    }
    out[2 * n] = '\0';
}

static uint64_t fnv(uint64_t h, const unsigned char *p, size_t n)
{
    size_t i;
    for (i = 0; i < n; i++) {
        h ^= p[i];
        h *= 1099511628211ULL;
    }
    h ^= 0xff; /* separator, so ("ab","c") and ("a","bc") differ */
    h *= 1099511628211ULL;
    return h;
}

static uint64_t mix(uint64_t h)
{
    h ^= h >> 33;
    h *= 0xff51afd7ed558ccdULL;
    h ^= h >> 33;
    h *= 0xc4ceb9fe1a85ec53ULL;
    h ^= h >> 33;
    return h;
}

/* Keyed hash of the strings: the private key, then each string. */
static uint64_t keyed_hash(uint64_t seed, const char **parts, int n)
{
    uint64_t h = fnv(14695981039346656037ULL ^ seed, private_key, sizeof private_key);
    int i;
    for (i = 0; i < n; i++)
        h = fnv(h, (const unsigned char *)parts[i], strlen(parts[i]));
    return mix(h);
}

/* 128 bits of keyed hash as 32 hex digits. */
static void hash_hex(const char **parts, int n, char out[33])
{
    unsigned char buf[16];
    uint64_t a = keyed_hash(1, parts, n), b = keyed_hash(2, parts, n);
    int i;
    for (i = 0; i < 8; i++) {
        buf[i] = (unsigned char)(a >> (56 - 8 * i));
        buf[8 + i] = (unsigned char)(b >> (56 - 8 * i));
    }
    to_hex(buf, 16, out);
}

static uint64_t mulmod(uint64_t a, uint64_t b)
{
    return (uint64_t)(((unsigned __int128)a * b) % P);
}

static uint64_t powmod(uint64_t base, uint64_t e)
{
    uint64_t r = 1;
    base %= P;
    while (e > 0) {
        if (e & 1)
            r = mulmod(r, base);
        base = mulmod(base, base);
        e >>= 1;
    }
    return r;
}

/* The server's DH secret for a server random. */
static uint64_t secret(const char *dR)
{
    const char *parts[] = { "dh", dR };
    return keyed_hash(3, parts, 2) % (P - 2) + 1;
}

static const char *chars(JNIEnv *env, jstring s)
{
    return s == NULL ? "" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c)
{
    if (s != NULL)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_auth_utauthd_Crypto_loadPrivateKey(JNIEnv *env, jclass cls)
{
    random_bytes(private_key, sizeof private_key);
}

JNIEXPORT jstring JNICALL Java_auth_utauthd_Crypto_genServerRand(JNIEnv *env, jobject self)
{
    unsigned char buf[16];
    char hex[33];
    random_bytes(buf, sizeof buf);
    to_hex(buf, sizeof buf, hex);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL Java_auth_utauthd_Crypto_genDHMsg(JNIEnv *env, jobject self)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self),
                                        "serverRandom", "Ljava/lang/String;");
    jstring dR = (jstring)(*env)->GetObjectField(env, self, field);
    const char *d = chars(env, dR);
    char hex[17];
    snprintf(hex, sizeof hex, "%016llx", (unsigned long long)powmod(G, secret(d)));
    release(env, dR, d);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL Java_auth_utauthd_Crypto_genMasterKey(JNIEnv *env, jobject self,
                                                                jstring dh, jstring cR, jstring dR)
{
    const char *h = chars(env, dh), *c = chars(env, cR), *d = chars(env, dR);
    char shared[17], key[33];
    const char *parts[3];
    uint64_t peer = strtoull(h, NULL, 16) % P;

    snprintf(shared, sizeof shared, "%016llx", (unsigned long long)powmod(peer, secret(d)));
    parts[0] = shared;
    parts[1] = c;
    parts[2] = d;
    hash_hex(parts, 3, key);
    release(env, dh, h);
    release(env, cR, c);
    release(env, dR, d);
    return (*env)->NewStringUTF(env, key);
}

JNIEXPORT jstring JNICALL Java_auth_utauthd_Crypto_sign(JNIEnv *env, jobject self, jstring pass)
{
    const char *p = chars(env, pass);
    const char *parts[] = { "sign", p };
    char sig[33];
    hash_hex(parts, 2, sig);
    release(env, pass, p);
    return (*env)->NewStringUTF(env, sig);
}
