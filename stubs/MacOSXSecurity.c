/*
 * Stand-in for the macOS Keychain: the native side of apple.keychain.MacOSXSecurity for
 * machines that have no Keychain. It keeps the keychain in a folder, named by the environment
 * variable KEYCHAIN_DIR, or ~/Library/Keychains when that is unset:
 *   ca/NAME.cer    the trusted root CA certificates, DER, one a file
 *   user/NAME.cer  the user's certificates, DER; user/NAME.key beside user/NAME.cer holds that
 *                  certificate's private key (PKCS#8 DER)
 *   crl/HASH.crl   fetched CRLs, DER, named by the hash of their issuer name
 * OpenSSL's libcrypto does the certificate work.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/sha.h>
#include <openssl/x509.h>
#include <openssl/x509_vfy.h>

/* Fills buf with the path of name in the keychain's folder sub ("" names the folder itself). */
static void keychain_path(char *buf, size_t len, const char *sub, const char *name)
{
    const char *dir = getenv("KEYCHAIN_DIR");
    const char *home = getenv("HOME");

    if (dir != NULL)
        snprintf(buf, len, "%s/%s/%s", dir, sub, name);
    else
        snprintf(buf, len, "%s/Library/Keychains/%s/%s", home != NULL ? home : "", sub, name);
}

/* Returns the bytes of a file in a malloc'd buffer, or NULL when it can't be read. */
static unsigned char *read_file(const char *path, long *len)
{
    FILE *f = fopen(path, "rb");
    unsigned char *data = NULL;

    if (f == NULL)
        return NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
        && (data = malloc(*len + 1)) != NULL && fread(data, 1, *len, f) != (size_t)*len) {
        free(data);
        data = NULL;
    }
    fclose(f);
    return data;
}

static int is_cer(const struct dirent *entry)
{
    size_t n = strlen(entry->d_name);

    return n > 4 && strcmp(entry->d_name + n - 4, ".cer") == 0;
}

/* Lists the *.cer files of the folder sub in file-name order; -1 when the folder is missing. */
static int list_certs(const char *sub, struct dirent ***names)
{
    char dir[PATH_MAX];

    keychain_path(dir, sizeof dir, sub, "");
    return scandir(dir, names, is_cer, alphasort);
}

static void free_list(struct dirent **names, int n)
{
    for (int i = 0; i < n; i++)
        free(names[i]);
    if (n >= 0)
        free(names);
}

static unsigned char *read_entry(const char *sub, const char *name, long *len)
{
    char path[PATH_MAX];

    keychain_path(path, sizeof path, sub, name);
    return read_file(path, len);
}

static jbyteArray to_bytes(JNIEnv *env, const unsigned char *data, long len)
{
    jbyteArray array = (*env)->NewByteArray(env, len);

    if (array != NULL)
        (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)data);
    return array;
}

/* Returns a malloc'd copy of a Java byte array. */
static unsigned char *from_bytes(JNIEnv *env, jbyteArray array, long *len)
{
    unsigned char *data;

    *len = (*env)->GetArrayLength(env, array);
    data = malloc(*len + 1);
    if (data != NULL)
        (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *)data);
    return data;
}

static X509 *parse_cert(const unsigned char *data, long len)
{
    const unsigned char *p = data;

    return data != NULL ? d2i_X509(NULL, &p, len) : NULL;
}

static X509 *to_cert(JNIEnv *env, jbyteArray array)
{
    long len;
    unsigned char *data = from_bytes(env, array, &len);
    X509 *cert = parse_cert(data, len);

    free(data);
    return cert;
}

/* The bytes of each *.cer file of sub, in file-name order; an empty array when it is missing. */
static jobjectArray read_certs(JNIEnv *env, const char *sub)
{
    struct dirent **names;
    int n = list_certs(sub, &names);
    jobjectArray result = (*env)->NewObjectArray(env, n > 0 ? n : 0,
                                                 (*env)->FindClass(env, "[B"), NULL);

    for (int i = 0; i < n && result != NULL; i++) {
        long len = 0;
        unsigned char *data = read_entry(sub, names[i]->d_name, &len);
        jbyteArray cert = to_bytes(env, data, data != NULL ? len : 0);

        (*env)->SetObjectArrayElement(env, result, i, cert);
        (*env)->DeleteLocalRef(env, cert);
        free(data);
    }
    free_list(names, n);
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_apple_keychain_MacOSXSecurity_getCACerts(JNIEnv *env, jclass cls)
{
    return read_certs(env, "ca");
}

JNIEXPORT jobjectArray JNICALL
Java_apple_keychain_MacOSXSecurity_getUserCerts(JNIEnv *env, jclass cls)
{
    return read_certs(env, "user");
}

/*
 * Writes the certificate as user/<SHA-1 of the blob>.cer and returns 0; returns 1 for a version
 * other than 1, 2 or 3, 2 for a blob that is not an X.509 certificate, 3 when the certificate is
 * already there and 4 when it can't be written.
 */
JNIEXPORT jint JNICALL
Java_apple_keychain_MacOSXSecurity_addCertToKeychain(JNIEnv *env, jclass cls,
                                                     jbyteArray certblob, jint version)
{
    unsigned char md[SHA_DIGEST_LENGTH];
    char name[2 * SHA_DIGEST_LENGTH + 5];
    char path[PATH_MAX];
    long len;
    unsigned char *data;
    X509 *cert;
    int fd;
    jint rc = 0;

    if (version < 1 || version > 3)
        return 1;
    data = from_bytes(env, certblob, &len);
    cert = parse_cert(data, len);
    if (cert == NULL) {
        free(data);
        return 2;
    }
    SHA1(data, len, md);
    for (int i = 0; i < SHA_DIGEST_LENGTH; i++)
        sprintf(name + 2 * i, "%02x", md[i]);
    strcpy(name + 2 * SHA_DIGEST_LENGTH, ".cer");

    keychain_path(path, sizeof path, "user", "");
    mkdir(path, 0700);
    keychain_path(path, sizeof path, "user", name);
    fd = open(path, O_WRONLY | O_CREAT | O_EXCL, 0600);
    if (fd < 0) {
        rc = errno == EEXIST ? 3 : 4;
    } else {
        if (write(fd, data, len) != len)
            rc = 4;
        close(fd);
    }
    X509_free(cert);
    free(data);
    return rc;
}

/* The bytes of user/NAME.key for the user/NAME.cer equal to certblob; NULL when there is none. */
JNIEXPORT jbyteArray JNICALL
Java_apple_keychain_MacOSXSecurity_getPrivateKey(JNIEnv *env, jclass cls, jbyteArray certblob)
{
    struct dirent **names;
    int n = list_certs("user", &names);
    long len;
    unsigned char *blob = from_bytes(env, certblob, &len);
    jbyteArray result = NULL;

    for (int i = 0; i < n && result == NULL && blob != NULL; i++) {
        char *file = names[i]->d_name;
        long certlen, keylen;
        unsigned char *cert = read_entry("user", file, &certlen);

        if (cert != NULL && certlen == len && memcmp(cert, blob, len) == 0) {
            unsigned char *key;

            strcpy(file + strlen(file) - 4, ".key");
            key = read_entry("user", file, &keylen);
            if (key != NULL)
                result = to_bytes(env, key, keylen);
            free(key);
        }
        free(cert);
    }
    free(blob);
    free_list(names, n);
    return result;
}

/* Fills buf with the path of the CRL stored for an issuer: crl/<hash of its name>.crl */
static void crl_path(char *buf, size_t len, const X509_NAME *issuer)
{
    char name[32];

    snprintf(name, sizeof name, "%08lx.crl", X509_NAME_hash_ex(issuer, NULL, NULL, NULL));
    keychain_path(buf, len, "crl", name);
}

static X509_CRL *load_crl(const char *path)
{
    FILE *f = fopen(path, "rb");
    X509_CRL *crl;

    if (f == NULL)
        return NULL;
    crl = d2i_X509_CRL_fp(f, NULL);
    fclose(f);
    return crl;
}

/* Fetches the CRL at an http:// URL and stores it, unless a newer one of its issuer is stored. */
JNIEXPORT jboolean JNICALL
Java_apple_keychain_MacOSXSecurity_getCRL(JNIEnv *env, jclass cls, jstring url)
{
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    X509_CRL *crl = chars != NULL ? X509_CRL_load_http(chars, NULL, NULL, 30) : NULL;
    X509_CRL *stored;
    char path[PATH_MAX];
    jboolean ok = JNI_TRUE;

    if (chars != NULL)
        (*env)->ReleaseStringUTFChars(env, url, chars);
    if (crl == NULL)
        return JNI_FALSE;
    crl_path(path, sizeof path, X509_CRL_get_issuer(crl));
    stored = load_crl(path);
    if (stored == NULL || ASN1_TIME_compare(X509_CRL_get0_lastUpdate(stored),
                                            X509_CRL_get0_lastUpdate(crl)) <= 0) {
        char dir[PATH_MAX];
        FILE *f;

        keychain_path(dir, sizeof dir, "crl", "");
        mkdir(dir, 0700);
        f = fopen(path, "wb");
        ok = f != NULL && i2d_X509_CRL_fp(f, crl) == 1;
        if (f != NULL && fclose(f) != 0)
            ok = JNI_FALSE;
    }
    X509_CRL_free(stored);
    X509_CRL_free(crl);
    return ok;
}

/* 1 when the CRL stored for the certificate's issuer lists it, 0 when not, -1 for no certificate */
JNIEXPORT jint JNICALL
Java_apple_keychain_MacOSXSecurity_verifyCertRevocation(JNIEnv *env, jclass cls, jbyteArray cert)
{
    X509 *x = to_cert(env, cert);
    X509_CRL *crl;
    X509_REVOKED *revoked;
    char path[PATH_MAX];
    jint rc;

    if (x == NULL)
        return -1;
    crl_path(path, sizeof path, X509_get_issuer_name(x));
    crl = load_crl(path);
    rc = crl != NULL && X509_CRL_get0_by_cert(crl, &revoked, x) == 1;
    X509_CRL_free(crl);
    X509_free(x);
    return rc;
}

/*
 * Verifies certs[0], with the others as its intermediates, against the roots in ca/; returns
 * OpenSSL's verify result (X509_V_OK or the error), or -1 when certs[0] is not a certificate.
 */
JNIEXPORT jint JNICALL
Java_apple_keychain_MacOSXSecurity_validateCertChain(JNIEnv *env, jclass cls, jobjectArray certs)
{
    jsize count = (*env)->GetArrayLength(env, certs);
    X509 *leaf = count > 0 ? to_cert(env, (*env)->GetObjectArrayElement(env, certs, 0)) : NULL;
    STACK_OF(X509) *untrusted = sk_X509_new_null();
    X509_STORE *store = X509_STORE_new();
    X509_STORE_CTX *ctx = X509_STORE_CTX_new();
    struct dirent **names;
    int n = list_certs("ca", &names);
    jint rc = -1;

    for (jsize i = 1; i < count; i++) {
        X509 *x = to_cert(env, (*env)->GetObjectArrayElement(env, certs, i));

        if (x != NULL)
            sk_X509_push(untrusted, x);
    }
    for (int i = 0; i < n; i++) {
        long len;
        unsigned char *data = read_entry("ca", names[i]->d_name, &len);
        X509 *root = parse_cert(data, len);

        if (root != NULL)
            X509_STORE_add_cert(store, root);
        X509_free(root);
        free(data);
    }
    if (leaf != NULL && X509_STORE_CTX_init(ctx, store, leaf, untrusted) == 1) {
        X509_verify_cert(ctx);
        rc = X509_STORE_CTX_get_error(ctx);
    }
    free_list(names, n);
    X509_STORE_CTX_free(ctx);
    X509_STORE_free(store);
    sk_X509_pop_free(untrusted, X509_free);
    X509_free(leaf);
    return rc;
}
