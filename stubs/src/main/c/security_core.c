/*
 * Stand-in for the native security core, the JNI library behind
 * com.solraria.kaas.core.security.core.JniSecurityCore: EC P-256 keys (PEM), ECDSA-SHA256, the
 * client side of the secure session (ECDH + AES-256-GCM) and the reader side of the Desfire card
 * authentication, with OpenSSL 3. Callbacks run on the thread of the call that produces them.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/ecdsa.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

#define CORE "com/solraria/kaas/core/security/core/"
#define CLOSED 0
#define HANDSHAKE 1
#define OPEN 2

static jclass pair_class, state_class;
static jmethodID pair_new, state_new, on_bytes, on_bytes2, on_state, on_result, on_result2, on_des_state;
/* callbacks: secure session out / data in / state / handshake result; desfire out / state / result */
static jobject tls_out, tls_in, tls_state, tls_done, des_out, des_state, des_done;

static int state = CLOSED, alert_level = 0, alert_desc = -1;
static unsigned char z[32], client_nonce[16], session_key[32];

static int des_step;
static unsigned char rnd_a[16], rnd_b[16], des_key[32];

static void keep(JNIEnv *env, jobject *slot, jobject callback) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, int len) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    return array;
}

static unsigned char *from_java(JNIEnv *env, jbyteArray array, int *len) {
    *len = array ? (*env)->GetArrayLength(env, array) : 0;
    unsigned char *data = malloc(*len + 1);
    if (*len) (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) data);
    return data;
}

static void send_bytes(JNIEnv *env, jobject callback, jmethodID method, const unsigned char *data, int len) {
    if (callback) (*env)->CallVoidMethod(env, callback, method, to_java(env, data, len));
}

/* DER SubjectPublicKeyInfo or PEM */
static EVP_PKEY *public_key(const unsigned char *data, int len) {
    if (len > 5 && !memcmp(data, "-----", 5)) {
        BIO *bio = BIO_new_mem_buf(data, len);
        EVP_PKEY *key = PEM_read_bio_PUBKEY(bio, NULL, NULL, NULL);
        BIO_free(bio);
        return key;
    }
    return d2i_PUBKEY(NULL, &data, len);
}

static EVP_PKEY *private_key(const unsigned char *data, int len) {
    BIO *bio = BIO_new_mem_buf(data, len);
    EVP_PKEY *key = PEM_read_bio_PrivateKey(bio, NULL, NULL, NULL);
    BIO_free(bio);
    return key;
}

/* raw X coordinate of ECDH(own, peer); 0 on success */
static int ecdh(EVP_PKEY *own, EVP_PKEY *peer, unsigned char *out) {
    size_t len = 32;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(own, NULL);
    int ok = ctx && EVP_PKEY_derive_init(ctx) > 0 && EVP_PKEY_derive_set_peer(ctx, peer) > 0
             && EVP_PKEY_derive(ctx, out, &len) > 0 && len == 32;
    EVP_PKEY_CTX_free(ctx);
    return ok ? 0 : -1;
}

static void sha256(unsigned char *out, const unsigned char *a, int a_len, const unsigned char *b, int b_len,
                   const unsigned char *c, int c_len) {
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    EVP_DigestInit_ex(md, EVP_sha256(), NULL);
    EVP_DigestUpdate(md, a, a_len);
    EVP_DigestUpdate(md, b, b_len);
    EVP_DigestUpdate(md, c, c_len);
    EVP_DigestFinal_ex(md, out, NULL);
    EVP_MD_CTX_free(md);
}

/* AES-256-GCM, tag after the ciphertext; returns the output length, -1 when it does not open */
static int gcm(int encrypt, const unsigned char *key, const unsigned char *iv, const unsigned char *in, int len,
               unsigned char *out) {
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, f = 0, ok = len >= (encrypt ? 0 : 16);
    if (!encrypt) len -= 16;
    ok = ok && EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, iv, encrypt)
         && (encrypt || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, 16, (void *) (in + len)))
         && EVP_CipherUpdate(ctx, out, &n, in, len) && EVP_CipherFinal_ex(ctx, out + n, &f)
         && (!encrypt || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, 16, out + len));
    EVP_CIPHER_CTX_free(ctx);
    return ok ? (encrypt ? len + 16 : len) : -1;
}

/* tag | iv | AES-GCM(key, iv, plain) */
static int seal(unsigned char tag, const unsigned char *key, const unsigned char *plain, int len, unsigned char *out) {
    out[0] = tag;
    RAND_bytes(out + 1, 12);
    return 13 + gcm(1, key, out + 1, plain, len, out + 13);
}

static int public_der(EVP_PKEY *key, unsigned char **der) {
    *der = NULL;
    return i2d_PUBKEY(key, der);
}

static void throw_illegal(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), message);
}

/* PEM text of a key, with a trailing NUL */
static jbyteArray pem(JNIEnv *env, EVP_PKEY *key, int private) {
    BIO *bio = BIO_new(BIO_s_mem());
    if (private) PEM_write_bio_PrivateKey(bio, key, NULL, NULL, 0, NULL, NULL);
    else PEM_write_bio_PUBKEY(bio, key);
    BIO_write(bio, "", 1);
    char *data;
    long len = BIO_get_mem_data(bio, &data);
    jbyteArray array = to_java(env, (unsigned char *) data, (int) len);
    BIO_free(bio);
    return array;
}

static jobject new_key_pair(JNIEnv *env, jobject self) {
    EVP_PKEY *key = EVP_EC_gen("P-256");
    jobject pair = (*env)->NewObject(env, pair_class, pair_new, pem(env, key, 1), pem(env, key, 0));
    EVP_PKEY_free(key);
    return pair;
}

static jbyteArray sign(JNIEnv *env, jobject self, jbyteArray key_pem, jbyteArray data_in) {
    int key_len, len;
    unsigned char *key_data = from_java(env, key_pem, &key_len), *data = from_java(env, data_in, &len);
    EVP_PKEY *key = private_key(key_data, key_len);
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    unsigned char signature[80];
    size_t signature_len = sizeof signature;
    jbyteArray result = NULL;
    if (key && EVP_DigestSignInit(md, NULL, EVP_sha256(), NULL, key) > 0
        && EVP_DigestSign(md, signature, &signature_len, data, len) > 0)
        result = to_java(env, signature, (int) signature_len);
    else throw_illegal(env, "cannot sign with this key");
    EVP_MD_CTX_free(md);
    EVP_PKEY_free(key);
    free(key_data);
    free(data);
    return result;
}

static jint verify(JNIEnv *env, jobject self, jbyteArray key_in, jbyteArray data_in, jbyteArray signature_in) {
    int key_len, len, signature_len, result = -2;
    unsigned char *key_data = from_java(env, key_in, &key_len), *data = from_java(env, data_in, &len),
            *signature = from_java(env, signature_in, &signature_len);
    const unsigned char *p = signature;
    EVP_PKEY *key = public_key(key_data, key_len);
    ECDSA_SIG *parsed = d2i_ECDSA_SIG(NULL, &p, signature_len);
    if (key && parsed && p == signature + signature_len) {
        EVP_MD_CTX *md = EVP_MD_CTX_new();
        if (EVP_DigestVerifyInit(md, NULL, EVP_sha256(), NULL, key) > 0) {
            int verified = EVP_DigestVerify(md, signature, signature_len, data, len);
            result = verified == 1 ? 0 : verified == 0 ? -1 : -2;
        }
        EVP_MD_CTX_free(md);
    }
    ECDSA_SIG_free(parsed);
    EVP_PKEY_free(key);
    free(key_data);
    free(data);
    free(signature);
    return result;
}

static jobject tls_state_object(JNIEnv *env) {
    return (*env)->NewObject(env, state_class, state_new, state, alert_level, alert_desc);
}

static void set_state(JNIEnv *env, int new_state, int level, int description) {
    int changed = new_state != state || level != alert_level || description != alert_desc;
    state = new_state;
    alert_level = level;
    alert_desc = description;
    if (changed && tls_state) (*env)->CallVoidMethod(env, tls_state, on_state, tls_state_object(env));
}

static void handshake_done(JNIEnv *env, int code) {
    jobject callback = tls_done;
    tls_done = NULL;
    if (callback) {
        (*env)->CallVoidMethod(env, callback, on_result, code);
        (*env)->DeleteGlobalRef(env, callback);
    }
}

static void tls_close(JNIEnv *env, jobject self) {
    keep(env, &tls_done, NULL);
    memset(session_key, 0, sizeof session_key);
    set_state(env, CLOSED, 0, -1);
}

static void handshake(JNIEnv *env, jobject self, jbyteArray own_pem, jbyteArray vehicle_key, jobject done) {
    int own_len, peer_len;
    unsigned char *own_data = from_java(env, own_pem, &own_len), *peer_data = from_java(env, vehicle_key, &peer_len);
    EVP_PKEY *own = private_key(own_data, own_len), *peer = public_key(peer_data, peer_len);
    keep(env, &tls_done, done);
    set_state(env, HANDSHAKE, 0, -1);
    if (!own) {
        set_state(env, CLOSED, 0, -1);
        handshake_done(env, -1);
    } else if (!peer || ecdh(own, peer, z)) {
        set_state(env, CLOSED, 0, -1);
        handshake_done(env, -2);
    } else {
        unsigned char *der, hello[256];
        int der_len = public_der(own, &der);
        RAND_bytes(client_nonce, 16);
        hello[0] = 0x01;
        hello[1] = (unsigned char) (der_len >> 8);
        hello[2] = (unsigned char) der_len;
        memcpy(hello + 3, der, der_len);
        memcpy(hello + 3 + der_len, client_nonce, 16);
        OPENSSL_free(der);
        send_bytes(env, tls_out, on_bytes, hello, 3 + der_len + 16);
    }
    EVP_PKEY_free(own);
    EVP_PKEY_free(peer);
    free(own_data);
    free(peer_data);
}

/* a message from the vehicle: ServerHello, Alert or Record */
static jint tls_received(JNIEnv *env, jobject self, jbyteArray message) {
    int len, result = -1;
    unsigned char *in = from_java(env, message, &len), plain[1024];
    if (len == 61 && in[0] == 0x02 && state == HANDSHAKE) {
        sha256(session_key, z, 32, client_nonce, 16, in + 1, 16);
        int ok = gcm(0, session_key, in + 17, in + 29, 32, plain) == 16 && !memcmp(plain, client_nonce, 16);
        set_state(env, ok ? OPEN : CLOSED, 0, -1);
        handshake_done(env, ok ? 0 : -2);
        result = 0;
    } else if (len == 3 && in[0] == 0x15) {
        set_state(env, CLOSED, in[1], in[2]);
        handshake_done(env, -3);
        result = 0;
    } else if (len >= 29 && len - 29 <= (int) sizeof plain && in[0] == 0x17 && state == OPEN) {
        int plain_len = gcm(0, session_key, in + 1, in + 13, len - 13, plain);
        if (plain_len >= 0) {
            send_bytes(env, tls_in, on_bytes2, plain, plain_len);
            result = 0;
        }
    }
    free(in);
    return result;
}

static jint tls_write(JNIEnv *env, jobject self, jbyteArray data) {
    int len;
    unsigned char *plain = from_java(env, data, &len), *record = malloc(len + 29);
    int result = -1;
    if (state == OPEN && tls_out) {
        send_bytes(env, tls_out, on_bytes, record, seal(0x17, session_key, plain, len, record));
        result = 0;
    }
    free(plain);
    free(record);
    return result;
}

static jobject get_tls_state(JNIEnv *env, jobject self) {
    return tls_state_object(env);
}

static void desfire_result(JNIEnv *env, int status, int error) {
    jobject callback = des_done;
    des_done = NULL;
    des_step = 0;
    if (callback) {
        (*env)->CallVoidMethod(env, callback, on_result2, status, error);
        (*env)->DeleteGlobalRef(env, callback);
    }
    if (des_state) (*env)->CallVoidMethod(env, des_state, on_des_state, status, error);
}

static void desfire_start(JNIEnv *env, jobject self, jbyteArray card_key, jbyteArray own_pem, jbyteArray diversification,
                          jobject done) {
    int card_len, own_len, div_len;
    unsigned char *card_data = from_java(env, card_key, &card_len), *own_data = from_java(env, own_pem, &own_len),
            *div = from_java(env, diversification, &div_len), shared[32];
    EVP_PKEY *card = public_key(card_data, card_len), *own = private_key(own_data, own_len);
    if (!card || !own || ecdh(own, card, shared)) {
        throw_illegal(env, "unusable Desfire keys");
    } else {
        unsigned char *der, message[256];
        int der_len = public_der(own, &der);
        keep(env, &des_done, done);
        sha256(des_key, shared, 32, div, div_len, NULL, 0);
        RAND_bytes(rnd_a, 16);
        message[0] = 0x5A;
        message[1] = (unsigned char) (der_len >> 8);
        message[2] = (unsigned char) der_len;
        memcpy(message + 3, der, der_len);
        memcpy(message + 3 + der_len, rnd_a, 16);
        OPENSSL_free(der);
        des_step = 1;
        send_bytes(env, des_out, on_bytes, message, 3 + der_len + 16);
    }
    EVP_PKEY_free(card);
    EVP_PKEY_free(own);
    free(card_data);
    free(own_data);
    free(div);
}

/* a message from the card: RndA | RndB sealed, then the verdict */
static jint desfire_received(JNIEnv *env, jobject self, jbyteArray message) {
    int len, result = 0;
    unsigned char *in = from_java(env, message, &len), plain[64], answer[64];
    if (des_step == 1) {
        if (len == 61 && in[0] == 0xAF && gcm(0, des_key, in + 1, in + 13, 48, plain) == 32
            && !memcmp(plain, rnd_a, 16)) {
            memcpy(rnd_b, plain + 16, 16);
            des_step = 2;
            send_bytes(env, des_out, on_bytes, answer, seal(0xAF, des_key, rnd_b, 16, answer));
        } else desfire_result(env, 1, 2);
    } else if (des_step == 2) {
        if (len == 1 && in[0] == 0x00) desfire_result(env, 0, 0);
        else desfire_result(env, 1, len == 1 && in[0] == 0xAE ? 1 : 2);
    } else result = -1;
    free(in);
    return result;
}

static void desfire_close(JNIEnv *env, jobject self) {
    keep(env, &des_done, NULL);
    des_step = 0;
}

static void register_tls_out(JNIEnv *env, jobject self, jobject c) { keep(env, &tls_out, c); }
static void register_tls_in(JNIEnv *env, jobject self, jobject c) { keep(env, &tls_in, c); }
static void register_tls_state(JNIEnv *env, jobject self, jobject c) { keep(env, &tls_state, c); }
static void register_des_out(JNIEnv *env, jobject self, jobject c) { keep(env, &des_out, c); }
static void register_des_state(JNIEnv *env, jobject self, jobject c) { keep(env, &des_state, c); }

#define CB(name) "(L" CORE "JniSecurityCore$" name ";)V"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    JNINativeMethod methods[] = {
            {"generateKeyPair", "()L" CORE "EccKeypair;", (void *) new_key_pair},
            {"sign", "([B[B)[B", (void *) sign},
            {"verify", "([B[B[B)I", (void *) verify},
            {"registerTlsOutput", CB("OutgoingBytesCallback"), (void *) register_tls_out},
            {"registerDesfireOutput", CB("OutgoingBytesCallback"), (void *) register_des_out},
            {"registerTlsDataReceived", CB("ApplicationDataCallback"), (void *) register_tls_in},
            {"tlsReceived", "([B)I", (void *) tls_received},
            {"desfireReceived", "([B)I", (void *) desfire_received},
            {"getTlsState", "()L" CORE "NativeTlsState;", (void *) get_tls_state},
            {"registerTlsState", CB("TlsStateCallback"), (void *) register_tls_state},
            {"registerDesfireState", CB("DesfireStateCallback"), (void *) register_des_state},
            {"startHandshake", "([B[BL" CORE "JniSecurityCore$HandshakeCallback;)V", (void *) handshake},
            {"startDesfireAuthentication", "([B[B[BL" CORE "JniSecurityCore$DesfireResultCallback;)V", (void *) desfire_start},
            {"tlsWrite", "([B)I", (void *) tls_write},
            {"closeTlsSession", "()V", (void *) tls_close},
            {"endDesfireAuthentication", "()V", (void *) desfire_close},
    };
    jclass core = (*env)->FindClass(env, CORE "JniSecurityCore");
    pair_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, CORE "EccKeypair"));
    state_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, CORE "NativeTlsState"));
    pair_new = (*env)->GetMethodID(env, pair_class, "<init>", "([B[B)V");
    state_new = (*env)->GetMethodID(env, state_class, "<init>", "(III)V");
    on_bytes = (*env)->GetMethodID(env, (*env)->FindClass(env, CORE "JniSecurityCore$OutgoingBytesCallback"), "onBytes", "([B)V");
    on_bytes2 = (*env)->GetMethodID(env, (*env)->FindClass(env, CORE "JniSecurityCore$ApplicationDataCallback"), "onBytes", "([B)V");
    on_state = (*env)->GetMethodID(env, (*env)->FindClass(env, CORE "JniSecurityCore$TlsStateCallback"), "onState",
                                   "(L" CORE "NativeTlsState;)V");
    on_result = (*env)->GetMethodID(env, (*env)->FindClass(env, CORE "JniSecurityCore$HandshakeCallback"), "onResult", "(I)V");
    on_result2 = (*env)->GetMethodID(env, (*env)->FindClass(env, CORE "JniSecurityCore$DesfireResultCallback"), "onResult",
                                     "(II)V");
    on_des_state = (*env)->GetMethodID(env, (*env)->FindClass(env, CORE "JniSecurityCore$DesfireStateCallback"), "onState",
                                       "(II)V");
    if (!core || (*env)->RegisterNatives(env, core, methods, sizeof methods / sizeof methods[0])) return JNI_ERR;
    return JNI_VERSION_1_6;
}
