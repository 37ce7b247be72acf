/*
 * The stand-in crypto engine's functions (mobilecrypto.c), used by its JNI glue.
 * The ids are those of wellevel.crypto.MobileCryptoMJNI.
 */
#ifndef MOBILECRYPTO_H
#define MOBILECRYPTO_H

#define MC_CIPHER_AES 276
#define MC_CIPHER_SEED 277
#define MC_CIPHER_ARIA 278
#define MC_HASH_SHA1 291
#define MC_HASH_SHA256 292
#define MC_RNG 293
#define MC_RSAES_OAEP 296
#define MC_MODE_CBC 307
#define MC_PKCS_PADDING 2

#define MC_OK 0
#define MC_ERR_ALGORITHM (-1)
#define MC_ERR_KEY (-2)
#define MC_ERR_CIPHER (-3)
#define MC_ERR_DATA (-4)

typedef struct mc_ctx mc_ctx;

mc_ctx *mc_new(int alg, int mode);
void mc_free(mc_ctx *ctx);
int mc_set_key(mc_ctx *ctx, const unsigned char *key, int len);
int mc_expected_size(const mc_ctx *ctx, int in_len);
int mc_crypt(mc_ctx *ctx, int enc, const unsigned char *in, int in_len, unsigned char *out, int *out_len);
int mc_crypt_block(mc_ctx *ctx, int enc, int padding, const unsigned char *in, int in_len, unsigned char *out,
        int *out_len);
int mc_hash(int alg, const unsigned char *in, int in_len, unsigned char *out, int out_cap);
int mc_derive_key(const mc_ctx *ctx, const unsigned char *seed, int seed_len, unsigned char *out, int out_cap);
int mc_random(unsigned char *out, int len);
int mc_public_encrypt(const unsigned char *der, int der_len, const unsigned char *in, int in_len, unsigned char *out,
        int out_cap, int *out_len);

#endif
