/*
 * Stand-in for the closed JNI library (libMobileCryptoM) behind wellevel.crypto.MobileCryptoMJNI,
 * which can't be had here: the native methods MSecurity calls, handed on to the stand-in engine
 * libMobileCryptoX (mobilecrypto.c). A context travels in the Java byte array as the pointer's
 * bytes; every method answers 0 on success.
 */
#include <jni.h>
#include <string.h>

#include "mobilecrypto.h"

#define JNI_METHOD(name) Java_wellevel_crypto_MobileCryptoMJNI_##name

static mc_ctx *context_of(JNIEnv *env, jbyteArray handle) {
    mc_ctx *ctx = NULL;
    if (handle != NULL && (*env)->GetArrayLength(env, handle) >= (jsize) sizeof(ctx)) {
        (*env)->GetByteArrayRegion(env, handle, 0, sizeof(ctx), (jbyte *) &ctx);
    }
    return ctx;
}

static void set_plain_length(JNIEnv *env, jobject self, int len) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "plainDataLen", "I");
    (*env)->SetIntField(env, self, field, len);
}

JNIEXPORT jint JNICALL JNI_METHOD(getCPUFamily)(JNIEnv *env, jobject self) {
    return (jint) sizeof(void *);
}

JNIEXPORT jint JNICALL JNI_METHOD(cryptoLoadLibrary)(JNIEnv *env, jobject self, jbyteArray so, jbyteArray dat) {
    return MC_OK;
}

JNIEXPORT jint JNICALL JNI_METHOD(cryptoInitialize)(JNIEnv *env, jobject self, jbyteArray handle, jint alg, jint option) {
    mc_ctx *ctx = mc_new(alg, option);
    if (ctx == NULL) {
        return MC_ERR_ALGORITHM;
    }
    (*env)->SetByteArrayRegion(env, handle, 0, sizeof(ctx), (const jbyte *) &ctx);
    return MC_OK;
}

JNIEXPORT jint JNICALL JNI_METHOD(cryptoFinalize)(JNIEnv *env, jobject self, jbyteArray handle) {
    mc_free(context_of(env, handle));
    return MC_OK;
}

JNIEXPORT jint JNICALL JNI_METHOD(cryptoKeySet)(JNIEnv *env, jobject self, jbyteArray handle, jbyteArray key) {
    mc_ctx *ctx = context_of(env, handle);
    if (ctx == NULL || key == NULL) {
        return MC_ERR_KEY;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, key, NULL);
    int ret = mc_set_key(ctx, (unsigned char *) bytes, (*env)->GetArrayLength(env, key));
    (*env)->ReleaseByteArrayElements(env, key, bytes, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL JNI_METHOD(cryptoGetExpectEncSize)(JNIEnv *env, jobject self, jbyteArray handle, jint len) {
    return mc_expected_size(context_of(env, handle), len);
}

/* Runs one crypt call over Java arrays; the output array must hold what the call writes. */
static jint crypt(JNIEnv *env, jobject self, jbyteArray handle, jbyteArray in, jbyteArray out, int enc, int block,
        int padding) {
    mc_ctx *ctx = context_of(env, handle);
    if (ctx == NULL || in == NULL || out == NULL) {
        return MC_ERR_CIPHER;
    }
    jsize in_len = (*env)->GetArrayLength(env, in);
    jsize out_cap = (*env)->GetArrayLength(env, out);
    unsigned char buffer[in_len + 32];
    int out_len = 0;
    jbyte *input = (*env)->GetByteArrayElements(env, in, NULL);
    int ret = block ? mc_crypt_block(ctx, enc, padding, (unsigned char *) input, in_len, buffer, &out_len)
                    : mc_crypt(ctx, enc, (unsigned char *) input, in_len, buffer, &out_len);
    (*env)->ReleaseByteArrayElements(env, in, input, JNI_ABORT);
    if (ret == MC_OK && out_len > out_cap) {
        ret = MC_ERR_DATA;
    }
    if (ret == MC_OK) {
        (*env)->SetByteArrayRegion(env, out, 0, out_len, (const jbyte *) buffer);
        if (!enc) {
            set_plain_length(env, self, out_len);
        }
    }
    return ret;
}

JNIEXPORT jint JNICALL JNI_METHOD(cryptoEncryptData)(JNIEnv *env, jobject self, jbyteArray handle, jbyteArray in, jbyteArray out) {
    return crypt(env, self, handle, in, out, 1, 0, 1);
}

JNIEXPORT jint JNICALL JNI_METHOD(cryptoDecryptData)(JNIEnv *env, jobject self, jbyteArray handle, jbyteArray in, jbyteArray out) {
    return crypt(env, self, handle, in, out, 0, 0, 1);
}

JNIEXPORT jint JNICALL JNI_METHOD(cryptoEncryptDataforFile)(JNIEnv *env, jobject self, jbyteArray handle, jbyteArray in,
        jbyteArray out, jint padding) {
    return crypt(env, self, handle, in, out, 1, 1, padding == MC_PKCS_PADDING);
}

JNIEXPORT jint JNICALL JNI_METHOD(cryptoDecryptDataforFile)(JNIEnv *env, jobject self, jbyteArray handle, jbyteArray in,
        jbyteArray out, jint padding) {
    return crypt(env, self, handle, in, out, 0, 1, padding == MC_PKCS_PADDING);
}

JNIEXPORT jint JNICALL JNI_METHOD(cryptoKeyGeneration)(JNIEnv *env, jobject self, jbyteArray handle, jbyteArray seed,
        jbyteArray key) {
    mc_ctx *ctx = context_of(env, handle);
    jsize cap = key == NULL ? 0 : (*env)->GetArrayLength(env, key);
    if (ctx == NULL || seed == NULL) {
        return MC_ERR_KEY;
    }
    unsigned char digest[cap > 0 ? cap : 1];
    jbyte *bytes = (*env)->GetByteArrayElements(env, seed, NULL);
    int ret = mc_derive_key(ctx, (unsigned char *) bytes, (*env)->GetArrayLength(env, seed), digest, cap);
    (*env)->ReleaseByteArrayElements(env, seed, bytes, JNI_ABORT);
    if (ret == MC_OK) {
        (*env)->SetByteArrayRegion(env, key, 0, cap, (const jbyte *) digest);
    }
    return ret;
}

JNIEXPORT jint JNICALL JNI_METHOD(cryptoHash)(JNIEnv *env, jobject self, jint alg, jbyteArray msg, jbyteArray value) {
    jsize cap = value == NULL ? 0 : (*env)->GetArrayLength(env, value);
    unsigned char digest[64];
    if (msg == NULL || cap > (jsize) sizeof(digest)) {
        return MC_ERR_DATA;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, msg, NULL);
    int ret = mc_hash(alg, (unsigned char *) bytes, (*env)->GetArrayLength(env, msg), digest, cap);
    (*env)->ReleaseByteArrayElements(env, msg, bytes, JNI_ABORT);
    if (ret == MC_OK) {
        (*env)->SetByteArrayRegion(env, value, 0, cap, (const jbyte *) digest);
    }
    return ret;
}

JNIEXPORT jint JNICALL JNI_METHOD(cryptoGetRandom)(JNIEnv *env, jobject self, jbyteArray handle, jbyteArray rnd, jint len) {
    unsigned char bytes[len > 0 ? len : 1];
    if (rnd == NULL || len <= 0 || (*env)->GetArrayLength(env, rnd) < len || mc_random(bytes, len) != MC_OK) {
        return MC_ERR_DATA;
    }
    (*env)->SetByteArrayRegion(env, rnd, 0, len, (const jbyte *) bytes);
    return MC_OK;
}

JNIEXPORT jint JNICALL JNI_METHOD(cryptoPublicEncrypt)(JNIEnv *env, jobject self, jbyteArray handle, jbyteArray pubKey,
        jbyteArray in, jbyteArray out) {
    if (pubKey == NULL || in == NULL || out == NULL) {
        return MC_ERR_KEY;
    }
    jsize cap = (*env)->GetArrayLength(env, out);
    unsigned char buffer[1024];
    int out_len = 0;
    jbyte *key = (*env)->GetByteArrayElements(env, pubKey, NULL);
    jbyte *input = (*env)->GetByteArrayElements(env, in, NULL);
    int ret = mc_public_encrypt((unsigned char *) key, (*env)->GetArrayLength(env, pubKey), (unsigned char *) input,
            (*env)->GetArrayLength(env, in), buffer, cap < (jsize) sizeof(buffer) ? cap : (int) sizeof(buffer), &out_len);
    (*env)->ReleaseByteArrayElements(env, in, input, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, pubKey, key, JNI_ABORT);
    if (ret == MC_OK) {
        (*env)->SetByteArrayRegion(env, out, 0, out_len, (const jbyte *) buffer);
    }
    return ret;
}
