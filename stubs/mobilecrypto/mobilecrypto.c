/*
 * Stand-in for the closed native crypto engine (libMobileCryptoX) that MSecurity loads and that
 * can't be had here. It does the engine's work with OpenSSL's libcrypto: symmetric ciphers
 * (AES, SEED, ARIA in ECB or CBC mode with PKCS padding), SHA-1/SHA-256, random bytes and
 * RSA-OAEP public-key encryption. libMobileCryptoM (mobilecrypto_jni.c) hands the Java calls
 * of wellevel.crypto.MobileCryptoMJNI on to it.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/provider.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

#include "mobilecrypto.h"

struct mc_ctx {
    int alg;                 /* cipher, hash, RNG or RSA id */
    int mode;                /* ECB or CBC for a cipher */
    unsigned char key[32];
    int key_len;
    EVP_CIPHER_CTX *stream;  /* the state of a file that is encrypted block by block */
};

/* SEED lives in OpenSSL's legacy provider, so both are loaded once. */
static void load_providers(void) {
    static int loaded;
    if (!loaded) {
        OSSL_PROVIDER_load(NULL, "legacy");
        OSSL_PROVIDER_load(NULL, "default");
        loaded = 1;
    }
}

static const EVP_CIPHER *cipher_of(const mc_ctx *ctx) {
    int cbc = ctx->mode == MC_MODE_CBC;
    int wide = ctx->key_len >= 32;
    switch (ctx->alg) {
    case MC_CIPHER_AES:
        return wide ? (cbc ? EVP_aes_256_cbc() : EVP_aes_256_ecb()) : (cbc ? EVP_aes_128_cbc() : EVP_aes_128_ecb());
    case MC_CIPHER_ARIA:
        return wide ? (cbc ? EVP_aria_256_cbc() : EVP_aria_256_ecb()) : (cbc ? EVP_aria_128_cbc() : EVP_aria_128_ecb());
    case MC_CIPHER_SEED:
        return cbc ? EVP_seed_cbc() : EVP_seed_ecb();
    default:
        return NULL;
    }
}

static const EVP_MD *digest_of(int alg) {
    return alg == MC_HASH_SHA1 ? EVP_sha1() : alg == MC_HASH_SHA256 ? EVP_sha256() : NULL;
}

mc_ctx *mc_new(int alg, int mode) {
    load_providers();
    if (alg != MC_CIPHER_AES && alg != MC_CIPHER_SEED && alg != MC_CIPHER_ARIA && alg != MC_HASH_SHA1
            && alg != MC_HASH_SHA256 && alg != MC_RNG && alg != MC_RSAES_OAEP) {
        return NULL;
    }
    mc_ctx *ctx = calloc(1, sizeof(mc_ctx));
    if (ctx != NULL) {
        ctx->alg = alg;
        ctx->mode = mode;
    }
    return ctx;
}

void mc_free(mc_ctx *ctx) {
    if (ctx != NULL) {
        EVP_CIPHER_CTX_free(ctx->stream);
        free(ctx);
    }
}

/* A cipher takes 16 key bytes, or 32 for AES and ARIA when 32 are given; the rest is unused. */
int mc_set_key(mc_ctx *ctx, const unsigned char *key, int len) {
    if (ctx->alg == MC_RSAES_OAEP) {
        return MC_OK; /* the public key is handed to mc_public_encrypt itself */
    }
    int wanted = (ctx->alg != MC_CIPHER_SEED && len >= 32) ? 32 : 16;
    if (len < 16) {
        return MC_ERR_KEY;
    }
    memcpy(ctx->key, key, wanted);
    ctx->key_len = wanted;
    EVP_CIPHER_CTX_free(ctx->stream);
    ctx->stream = NULL;
    return MC_OK;
}

int mc_expected_size(const mc_ctx *ctx, int in_len) {
    (void) ctx;
    return (in_len / 16 + 1) * 16;
}

static EVP_CIPHER_CTX *start(mc_ctx *ctx, int enc) {
    static const unsigned char zero_iv[16];
    const EVP_CIPHER *cipher = cipher_of(ctx);
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    if (cipher == NULL || ctx->key_len == 0 || c == NULL
            || EVP_CipherInit_ex(c, cipher, NULL, ctx->key, zero_iv, enc) != 1) {
        EVP_CIPHER_CTX_free(c);
        return NULL;
    }
    return c;
}

/* Encrypts or decrypts a whole buffer with PKCS padding. */
int mc_crypt(mc_ctx *ctx, int enc, const unsigned char *in, int in_len, unsigned char *out, int *out_len) {
    int len = 0, last = 0;
    EVP_CIPHER_CTX *c = start(ctx, enc);
    if (c == NULL) {
        return MC_ERR_CIPHER;
    }
    int ok = EVP_CipherUpdate(c, out, &len, in, in_len) == 1 && EVP_CipherFinal_ex(c, out + len, &last) == 1;
    EVP_CIPHER_CTX_free(c);
    *out_len = len + last;
    return ok ? MC_OK : MC_ERR_DATA;
}

/*
 * One block of a file: the cipher state runs on from block to block; the last block (padding
 * set) carries the PKCS padding.
 */
int mc_crypt_block(mc_ctx *ctx, int enc, int padding, const unsigned char *in, int in_len, unsigned char *out,
        int *out_len) {
    int len = 0, last = 0;
    if (ctx->stream == NULL && (ctx->stream = start(ctx, enc)) == NULL) {
        return MC_ERR_CIPHER;
    }
    EVP_CIPHER_CTX_set_padding(ctx->stream, padding);
    if (EVP_CipherUpdate(ctx->stream, out, &len, in, in_len) != 1) {
        return MC_ERR_DATA;
    }
    if (padding && EVP_CipherFinal_ex(ctx->stream, out + len, &last) != 1) {
        return MC_ERR_DATA;
    }
    *out_len = len + last;
    return MC_OK;
}

int mc_hash(int alg, const unsigned char *in, int in_len, unsigned char *out, int out_cap) {
    unsigned int len = 0;
    const EVP_MD *md = digest_of(alg);
    if (md == NULL || out_cap < EVP_MD_get_size(md)) {
        return MC_ERR_ALGORITHM;
    }
    return EVP_Digest(in, in_len, out, &len, md, NULL) == 1 ? MC_OK : MC_ERR_DATA;
}

/* A key from a seed: the digest of the seed with the context's hash. */
int mc_derive_key(const mc_ctx *ctx, const unsigned char *seed, int seed_len, unsigned char *out, int out_cap) {
    return mc_hash(ctx->alg, seed, seed_len, out, out_cap);
}

int mc_random(unsigned char *out, int len) {
    return RAND_bytes(out, len) == 1 ? MC_OK : MC_ERR_DATA;
}

/* RSA-OAEP with a public key in DER form (SubjectPublicKeyInfo). */
int mc_public_encrypt(const unsigned char *der, int der_len, const unsigned char *in, int in_len, unsigned char *out,
        int out_cap, int *out_len) {
    size_t len = out_cap;
    EVP_PKEY *key = d2i_PUBKEY(NULL, &der, der_len);
    EVP_PKEY_CTX *c = key == NULL ? NULL : EVP_PKEY_CTX_new(key, NULL);
    int ok = c != NULL && EVP_PKEY_encrypt_init(c) == 1 && EVP_PKEY_CTX_set_rsa_padding(c, RSA_PKCS1_OAEP_PADDING) == 1
            && EVP_PKEY_encrypt(c, out, &len, in, in_len) == 1;
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(key);
    *out_len = (int) len;
    return ok ? MC_OK : MC_ERR_KEY;
}
