/*
 * libow3sign: the native side of com.jalmera.devicesec.DeviceSecurityNative. It reads the device
 * through the Android framework and DeviceGuard, and hashes with the platform's Java classes, all
 * through JNI: it also signs requests with the app secret (HMAC-SHA256) and keeps the wallet shadow
 * (AES-256-GCM), with the platform's crypto and Base64.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define GIB (1024LL * 1024LL * 1024LL)
#define STRING "Ljava/lang/String;"
#define OBJ(...) invoke(e, __VA_ARGS__).l

static const char *APP_SECRET = "ow3-app-signing-secret-5d8e1c7a94b2f063";
static const char *ROOT_FILES[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
static const char *BUILD_FIELDS[] = {"BRAND", "MANUFACTURER", "MODEL", "DEVICE", "PRODUCT", "HARDWARE", "BOARD"};

/*
 * Calls a method of object o, or the static method of class cls when cls is given. Does nothing
 * and returns zero while an exception is pending or when o is null, so calls can be chained.
 */
static jvalue invoke(JNIEnv *e, jobject o, const char *cls, const char *name, const char *sig, ...) {
    jvalue r = {0};
    jclass c = NULL;
    jmethodID m = NULL;
    if (!(*e)->ExceptionCheck(e) && (o || cls)) {
        c = cls ? (*e)->FindClass(e, cls) : (*e)->GetObjectClass(e, o);
    }
    if (c) {
        m = cls ? (*e)->GetStaticMethodID(e, c, name, sig) : (*e)->GetMethodID(e, c, name, sig);
    }
    if (!m) {
        return r;
    }
    va_list args;
    va_start(args, sig);
    char type = strchr(sig, ')')[1];
    if (cls) {
        r.l = (*e)->CallStaticObjectMethodV(e, c, m, args);
    } else if (type == 'Z') {
        r.z = (*e)->CallBooleanMethodV(e, o, m, args);
    } else if (type == 'J') {
        r.j = (*e)->CallLongMethodV(e, o, m, args);
    } else if (type == 'V') {
        (*e)->CallVoidMethodV(e, o, m, args);
    } else {
        r.l = (*e)->CallObjectMethodV(e, o, m, args);
    }
    va_end(args);
    return r;
}

static jobject make(JNIEnv *e, const char *cls, const char *sig, ...) {
    jclass c = (*e)->ExceptionCheck(e) ? NULL : (*e)->FindClass(e, cls);
    jmethodID m = c ? (*e)->GetMethodID(e, c, "<init>", sig) : NULL;
    jobject r = NULL;
    if (m) {
        va_list args;
        va_start(args, sig);
        r = (*e)->NewObjectV(e, c, m, args);
        va_end(args);
    }
    return r;
}

static jobject static_field(JNIEnv *e, const char *cls, const char *name, const char *sig) {
    jclass c = (*e)->ExceptionCheck(e) ? NULL : (*e)->FindClass(e, cls);
    jfieldID f = c ? (*e)->GetStaticFieldID(e, c, name, sig) : NULL;
    return f ? (*e)->GetStaticObjectField(e, c, f) : NULL;
}

static jobject field(JNIEnv *e, jobject o, const char *name, const char *sig) {
    jfieldID f = o && !(*e)->ExceptionCheck(e) ? (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, sig) : NULL;
    return f ? (*e)->GetObjectField(e, o, f) : NULL;
}

static jlong long_field(JNIEnv *e, jobject o, const char *name) {
    jfieldID f = o && !(*e)->ExceptionCheck(e) ? (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, "J") : NULL;
    return f ? (*e)->GetLongField(e, o, f) : 0;
}

static jstring str(JNIEnv *e, const char *s) {
    return (*e)->ExceptionCheck(e) ? NULL : (*e)->NewStringUTF(e, s);
}

static jstring number(JNIEnv *e, long long value) {
    char buf[32];
    snprintf(buf, sizeof buf, "%lld", value);
    return str(e, buf);
}

static jstring flag(JNIEnv *e, int value) {
    return str(e, value ? "true" : "false");
}

static const char *tier(long long total, long long high, long long mid) {
    return total >= high ? "high" : total >= mid ? "mid" : total > 0 ? "low" : "unknown";
}

/* Clears whatever is pending and throws RuntimeException(code) instead. */
static jobject fail(JNIEnv *e, const char *code) {
    (*e)->ExceptionClear(e);
    (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/RuntimeException"), code);
    return NULL;
}

/* The result, or RuntimeException(code) when a step failed. */
static jobject done(JNIEnv *e, jobject result, const char *code) {
    return (*e)->ExceptionCheck(e) ? fail(e, code) : result;
}

static jobject guard(JNIEnv *e) {
    return static_field(e, "com/jalmera/device/DeviceGuard", "INSTANCE", "Lcom/jalmera/device/DeviceGuard;");
}

static jstring build(JNIEnv *e, const char *name) {
    return static_field(e, "android/os/Build", name, STRING);
}

static jstring property(JNIEnv *e, const char *name) {
    return OBJ(NULL, "android/os/SystemProperties", "get", "(" STRING ")" STRING, str(e, name));
}

static jobject service(JNIEnv *e, jobject ctx, const char *name) {
    return OBJ(ctx, NULL, "getSystemService", "(" STRING ")Ljava/lang/Object;", str(e, name));
}

static jbyteArray utf8(JNIEnv *e, jstring s) {
    return OBJ(s, NULL, "getBytes", "(" STRING ")[B", str(e, "UTF-8"));
}

static jbyteArray sha256(JNIEnv *e, jbyteArray data) {
    jobject md = OBJ(NULL, "java/security/MessageDigest", "getInstance", "(" STRING ")Ljava/security/MessageDigest;",
                     str(e, "SHA-256"));
    return OBJ(md, NULL, "digest", "([B)[B", data);
}

/* Lowercase hex of a digest (at most 64 bytes). */
static jstring hex(JNIEnv *e, jbyteArray digest) {
    jbyte bytes[64];
    char out[129] = "";
    if (!digest || (*e)->ExceptionCheck(e)) {
        return NULL;
    }
    jsize n = (*e)->GetArrayLength(e, digest);
    (*e)->GetByteArrayRegion(e, digest, 0, n, bytes);
    for (jsize i = 0; i < n; i++) {
        sprintf(out + 2 * i, "%02x", (unsigned char) bytes[i]);
    }
    return str(e, out);
}

/* Lowercase hex SHA-256 of the string's UTF-8 bytes. */
static jstring sha256_hex(JNIEnv *e, jstring text) {
    return hex(e, sha256(e, utf8(e, text)));
}

/* Hex SHA-256 of "<packageName>:<androidId>", or NULL when the Android ID is invalid. */
static jstring device_id(JNIEnv *e, jobject ctx) {
    jobject resolver = OBJ(ctx, NULL, "getContentResolver", "()Landroid/content/ContentResolver;");
    jstring raw = OBJ(NULL, "android/provider/Settings$Secure", "getString",
                      "(Landroid/content/ContentResolver;" STRING ")" STRING, resolver, str(e, "android_id"));
    jstring id = OBJ(OBJ(raw, NULL, "trim", "()" STRING), NULL, "toLowerCase", "()" STRING);
    if (invoke(e, guard(e), NULL, "isInvalidAndroidIdValue", "(" STRING ")Z", id).z || (*e)->ExceptionCheck(e)) {
        return NULL;
    }
    jstring pkg = OBJ(ctx, NULL, "getPackageName", "()" STRING);
    jstring text = OBJ(OBJ(pkg, NULL, "concat", "(" STRING ")" STRING, str(e, ":")), NULL, "concat",
                       "(" STRING ")" STRING, id);
    return sha256_hex(e, text);
}

static jobjectArray strings(JNIEnv *e, jstring *values, int n) {
    jclass c = (*e)->ExceptionCheck(e) ? NULL : (*e)->FindClass(e, "java/lang/String");
    jobjectArray array = c ? (*e)->NewObjectArray(e, n, c, NULL) : NULL;
    for (int i = 0; array && i < n; i++) {
        (*e)->SetObjectArrayElement(e, array, i, values[i]);
    }
    return array;
}

static jbyteArray secret(JNIEnv *e) {
    return utf8(e, str(e, APP_SECRET));
}

static jobject key(JNIEnv *e, jbyteArray bytes, const char *algorithm) {
    return make(e, "javax/crypto/spec/SecretKeySpec", "([B" STRING ")V", bytes, str(e, algorithm));
}

static jstring fill(JNIEnv *e, jstring template, const char *name, jstring value) {
    return OBJ(template, NULL, "replace", "(Ljava/lang/CharSequence;Ljava/lang/CharSequence;)" STRING, str(e, name), value);
}

/* Lowercase hex HMAC-SHA256 of text, keyed with the app secret. */
static jstring sign(JNIEnv *e, jstring text) {
    jobject mac = OBJ(NULL, "javax/crypto/Mac", "getInstance", "(" STRING ")Ljavax/crypto/Mac;", str(e, "HmacSHA256"));
    invoke(e, mac, NULL, "init", "(Ljava/security/Key;)V", key(e, secret(e), "HmacSHA256"));
    return hex(e, OBJ(mac, NULL, "doFinal", "([B)[B", utf8(e, text)));
}

/*
 * [deviceId, bodySha256, signature, signedBody], the first count of them: the body template gets the
 * device ID, and the signature covers method, path, wallet, timestamp, nonce, body hash and device ID,
 * one a line.
 */
static jobjectArray sign_request(JNIEnv *e, jobject ctx, jstring method, jstring path, jstring wallet,
                                 jstring timestamp, jstring nonce, jstring body_template, int count) {
    jstring id = device_id(e, ctx);
    if (!id) {
        return fail(e, "DID_FAIL");
    }
    jstring body = fill(e, body_template, "{{deviceId}}", id);
    jstring body_sha = sha256_hex(e, body);
    jstring lines[] = {method, path, wallet, timestamp, nonce, body_sha, id};
    jstring canonical = OBJ(NULL, "java/lang/String", "join", "(Ljava/lang/CharSequence;[Ljava/lang/CharSequence;)" STRING,
                            str(e, "\n"), strings(e, lines, 7));
    jstring out[] = {id, body_sha, sign(e, canonical), body};
    return done(e, strings(e, out, count), "SIGN_FAIL");
}

/* AES-256-GCM keyed with the SHA-256 of the app secret. */
static jobject shadow_cipher(JNIEnv *e, jint mode, jobject spec) {
    jobject cipher = OBJ(NULL, "javax/crypto/Cipher", "getInstance", "(" STRING ")Ljavax/crypto/Cipher;",
                         str(e, "AES/GCM/NoPadding"));
    invoke(e, cipher, NULL, "init", "(ILjava/security/Key;Ljava/security/spec/AlgorithmParameterSpec;)V", mode,
           key(e, sha256(e, secret(e)), "AES"), spec);
    return cipher;
}

static int rooted(JNIEnv *e) {
    int found = invoke(e, build(e, "TAGS"), NULL, "contains", "(Ljava/lang/CharSequence;)Z", str(e, "test-keys")).z;
    for (int i = 0; i < 4; i++) {
        found |= access(ROOT_FILES[i], F_OK) == 0;
    }
    return found;
}

JNIEXPORT jstring JNICALL
Java_com_jalmera_devicesec_DeviceSecurityNative_nativeGetDeviceId(JNIEnv *e, jclass cls, jobject ctx) {
    jstring id = device_id(e, ctx);
    return id ? id : fail(e, "DID_FAIL");
}

JNIEXPORT jobjectArray JNICALL
Java_com_jalmera_devicesec_DeviceSecurityNative_nativeGetDeviceSnapshot(JNIEnv *e, jclass cls, jobject ctx) {
    jstring v[26];
    (*e)->EnsureLocalCapacity(e, 128);
    jstring id = device_id(e, ctx);
    v[0] = id ? id : str(e, "");
    v[1] = flag(e, invoke(e, guard(e), NULL, "isInvalidAndroidId", "(Landroid/content/Context;)Z", ctx).z);
    v[2] = static_field(e, "android/os/Build$VERSION", "RELEASE", STRING);
    jclass version = (*e)->ExceptionCheck(e) ? NULL : (*e)->FindClass(e, "android/os/Build$VERSION");
    v[3] = version ? number(e, (*e)->GetStaticIntField(e, version, (*e)->GetStaticFieldID(e, version, "SDK_INT", "I"))) : NULL;
    for (int i = 0; i < 7; i++) {
        v[4 + i] = build(e, BUILD_FIELDS[i]);
    }
    v[11] = flag(e, invoke(e, guard(e), NULL, "isEmulator", "()Z").z);
    v[12] = OBJ(guard(e), NULL, "primaryCpuArch", "()" STRING);
    jstring dir = OBJ(OBJ(ctx, NULL, "getFilesDir", "()Ljava/io/File;"), NULL, "getPath", "()" STRING);
    jobject fs = make(e, "android/os/StatFs", "(" STRING ")V", dir);
    long long storage = invoke(e, fs, NULL, "getTotalBytes", "()J").j;
    v[13] = number(e, invoke(e, fs, NULL, "getAvailableBytes", "()J").j);
    v[14] = number(e, storage);
    v[15] = str(e, tier(storage, 128 * GIB, 64 * GIB));
    jobject memory = make(e, "android/app/ActivityManager$MemoryInfo", "()V");
    invoke(e, service(e, ctx, "activity"), NULL, "getMemoryInfo", "(Landroid/app/ActivityManager$MemoryInfo;)V", memory);
    long long ram = long_field(e, memory, "totalMem");
    v[16] = number(e, long_field(e, memory, "availMem"));
    v[17] = number(e, ram);
    v[18] = flag(e, rooted(e));
    v[19] = build(e, "FINGERPRINT");
    v[20] = build(e, "TAGS");
    v[21] = property(e, "ro.hardware");
    v[22] = property(e, "ro.kernel.qemu");
    jobject sensors = service(e, ctx, "sensor");
    v[23] = flag(e, OBJ(sensors, NULL, "getDefaultSensor", "(I)Landroid/hardware/Sensor;", 1) != NULL);
    v[24] = flag(e, OBJ(sensors, NULL, "getDefaultSensor", "(I)Landroid/hardware/Sensor;", 5) != NULL);
    v[25] = str(e, tier(ram, 8 * GIB, 4 * GIB));
    return strings(e, v, 26);
}

JNIEXPORT jstring JNICALL
Java_com_jalmera_devicesec_DeviceSecurityNative_nativeGetApkSignatureSha256(JNIEnv *e, jclass cls, jobject ctx) {
    jobject pm = OBJ(ctx, NULL, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    jobject info = OBJ(pm, NULL, "getPackageInfo", "(" STRING "I)Landroid/content/pm/PackageInfo;",
                       OBJ(ctx, NULL, "getPackageName", "()" STRING), 64);
    jobjectArray signatures = field(e, info, "signatures", "[Landroid/content/pm/Signature;");
    if (!signatures || (*e)->GetArrayLength(e, signatures) == 0) {
        return fail(e, "INTEGRITY_FAIL");
    }
    jobject first = (*e)->GetObjectArrayElement(e, signatures, 0);
    return done(e, hex(e, sha256(e, OBJ(first, NULL, "toByteArray", "()[B"))), "INTEGRITY_FAIL");
}

JNIEXPORT jboolean JNICALL
Java_com_jalmera_devicesec_DeviceSecurityNative_nativeIsRooted(JNIEnv *e, jclass cls) {
    return (jboolean) rooted(e);
}

JNIEXPORT jboolean JNICALL
Java_com_jalmera_devicesec_DeviceSecurityNative_nativeIsEmulator(JNIEnv *e, jclass cls) {
    return invoke(e, guard(e), NULL, "isEmulator", "()Z").z ||
           invoke(e, str(e, "1"), NULL, "equals", "(Ljava/lang/Object;)Z", property(e, "ro.kernel.qemu")).z;
}

JNIEXPORT jobjectArray JNICALL
Java_com_jalmera_devicesec_DeviceSecurityNative_nativeSignDeviceReport(JNIEnv *e, jclass cls, jobject ctx,
                                                                       jstring body_template, jstring canonical_template) {
    jstring id = device_id(e, ctx);
    if (!id) {
        return fail(e, "DID_FAIL");
    }
    jstring body_sha = sha256_hex(e, fill(e, body_template, "{{deviceId}}", id));
    jstring canonical = fill(e, fill(e, canonical_template, "{{deviceId}}", id), "{{bodySha256}}", body_sha);
    jstring out[] = {id, body_sha, sign(e, canonical)};
    return done(e, strings(e, out, 3), "SIGN_FAIL");
}

JNIEXPORT jobjectArray JNICALL
Java_com_jalmera_devicesec_DeviceSecurityNative_nativeSignAppAction(JNIEnv *e, jclass cls, jobject ctx, jstring method,
                                                                    jstring path, jstring wallet, jstring timestamp,
                                                                    jstring nonce, jstring body_template) {
    return sign_request(e, ctx, method, path, wallet, timestamp, nonce, body_template, 4);
}

JNIEXPORT jobjectArray JNICALL
Java_com_jalmera_devicesec_DeviceSecurityNative_nativeSignActPost(JNIEnv *e, jclass cls, jobject ctx, jstring path,
                                                                  jstring wallet, jstring timestamp, jstring nonce,
                                                                  jstring body_template) {
    return sign_request(e, ctx, str(e, "POST"), path, wallet, timestamp, nonce, body_template, 4);
}

JNIEXPORT jobjectArray JNICALL
Java_com_jalmera_devicesec_DeviceSecurityNative_nativeSignActGet(JNIEnv *e, jclass cls, jobject ctx, jstring path,
                                                                 jstring wallet, jstring timestamp, jstring nonce) {
    return sign_request(e, ctx, str(e, "GET"), path, wallet, timestamp, nonce, str(e, ""), 3);
}

/* Base64 of a random 12-byte IV followed by the ciphertext and its tag. */
JNIEXPORT jstring JNICALL
Java_com_jalmera_devicesec_DeviceSecurityNative_nativeEncryptWalletShadow(JNIEnv *e, jclass cls, jstring plain) {
    jbyteArray iv = (*e)->NewByteArray(e, 12);
    invoke(e, make(e, "java/security/SecureRandom", "()V"), NULL, "nextBytes", "([B)V", iv);
    jobject cipher = shadow_cipher(e, 1, make(e, "javax/crypto/spec/GCMParameterSpec", "(I[B)V", 128, iv));
    jobject out = make(e, "java/io/ByteArrayOutputStream", "()V");
    invoke(e, out, NULL, "write", "([B)V", iv);
    invoke(e, out, NULL, "write", "([B)V", OBJ(cipher, NULL, "doFinal", "([B)[B", utf8(e, plain)));
    jobject encoder = OBJ(NULL, "java/util/Base64", "getEncoder", "()Ljava/util/Base64$Encoder;");
    return OBJ(encoder, NULL, "encodeToString", "([B)" STRING, OBJ(out, NULL, "toByteArray", "()[B"));
}

/* Throws on a payload that is not Base64, is too short for the IV and tag, or fails the tag. */
JNIEXPORT jstring JNICALL
Java_com_jalmera_devicesec_DeviceSecurityNative_nativeDecryptWalletShadow(JNIEnv *e, jclass cls, jstring payload) {
    jobject decoder = OBJ(NULL, "java/util/Base64", "getDecoder", "()Ljava/util/Base64$Decoder;");
    jbyteArray data = OBJ(decoder, NULL, "decode", "(" STRING ")[B", payload);
    jsize n = data ? (*e)->GetArrayLength(e, data) : 0;
    jobject cipher = shadow_cipher(e, 2, make(e, "javax/crypto/spec/GCMParameterSpec", "(I[BII)V", 128, data, 0, 12));
    jbyteArray plain = OBJ(cipher, NULL, "doFinal", "([BII)[B", data, 12, n - 12);
    return make(e, "java/lang/String", "([B" STRING ")V", plain, str(e, "UTF-8"));
}
