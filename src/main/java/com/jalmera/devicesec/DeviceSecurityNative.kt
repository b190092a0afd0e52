/*
 * Loads the ow3sign native library once, when the object is first used, and forwards calls to its
 * JNI functions. The init block records either success in loaded or the thrown error in loadError,
 * and it never rethrows, so a missing library does not crash the caller. Each throwing wrapper
 * calls ensureLoaded first, which turns an absent library into RuntimeException("SIGN_INIT_FAIL")
 * rather than a failure from the external call itself. isRooted and isEmulator instead fall back
 * to false.
 */
package com.jalmera.devicesec

import android.content.Context

/**
 * JNI bridge to the native ow3sign library.
 */
object DeviceSecurityNative {
    /**
     * Set only by the init block and read by every wrapper before it touches native code.
     */
    @Volatile
    private var loaded = false

    /**
     * Holds the load failure; it stays null after a successful load.
     */
    @Volatile
    private var loadError: Throwable? = null

    init {
        try {
            System.loadLibrary("ow3sign")
            loaded = true
        } catch (e: Throwable) {
            loadError = e
        }
    }

    fun isAvailable(): Boolean = loaded

    /**
     * Returns null both after a successful load and when the recorded failure has no message.
     */
    fun loadErrorMessage(): String? = loadError?.message

    @Throws(RuntimeException::class)
    fun getDeviceId(context: Context): String {
        ensureLoaded()
        return nativeGetDeviceId(context)
    }

    @Throws(RuntimeException::class)
    fun getDeviceSnapshot(context: Context): Array<String> {
        ensureLoaded()
        return nativeGetDeviceSnapshot(context)
    }

    @Throws(RuntimeException::class)
    fun signDeviceReport(
        context: Context,
        bodyTemplate: String,
        canonicalTemplate: String,
    ): Array<String> {
        ensureLoaded()
        return nativeSignDeviceReport(context, bodyTemplate, canonicalTemplate)
    }

    @Throws(RuntimeException::class)
    fun signAppAction(
        context: Context,
        method: String,
        path: String,
        walletLower: String,
        timestamp: String,
        nonce: String,
        bodyTemplate: String,
    ): Array<String> {
        ensureLoaded()
        return nativeSignAppAction(context, method, path, walletLower, timestamp, nonce, bodyTemplate)
    }

    @Throws(RuntimeException::class)
    fun signActPost(
        context: Context,
        path: String,
        walletLower: String,
        timestamp: String,
        nonce: String,
        bodyTemplate: String,
    ): Array<String> {
        ensureLoaded()
        return nativeSignActPost(context, path, walletLower, timestamp, nonce, bodyTemplate)
    }

    @Throws(RuntimeException::class)
    fun signActGet(
        context: Context,
        pathWithSortedQuery: String,
        walletLower: String,
        timestamp: String,
        nonce: String,
    ): Array<String> {
        ensureLoaded()
        return nativeSignActGet(context, pathWithSortedQuery, walletLower, timestamp, nonce)
    }

    @Throws(RuntimeException::class)
    fun getApkSignatureSha256(context: Context): String {
        ensureLoaded()
        return nativeGetApkSignatureSha256(context)
    }

    /**
     * Returns false when the library is missing or the native call throws, so a false result does
     * not tell "not detected" apart from "could not check".
     */
    fun isRooted(): Boolean {
        if (!loaded) return false
        return try {
            nativeIsRooted()
        } catch (_: Throwable) {
            false
        }
    }

    fun isEmulator(): Boolean {
        if (!loaded) return false
        return try {
            nativeIsEmulator()
        } catch (_: Throwable) {
            false
        }
    }

    @Throws(RuntimeException::class)
    fun encryptWalletShadow(plainText: String): String {
        ensureLoaded()
        return nativeEncryptWalletShadow(plainText)
    }

    @Throws(RuntimeException::class)
    fun decryptWalletShadow(payload: String): String {
        ensureLoaded()
        return nativeDecryptWalletShadow(payload)
    }

    /**
     * Shared guard. Its message is one of the tokens that DeviceSecurityModule.opaqueMessage
     * forwards to JavaScript unchanged.
     */
    private fun ensureLoaded() {
        if (!loaded) {
            throw RuntimeException("SIGN_INIT_FAIL")
        }
    }

    @JvmStatic
    private external fun nativeGetDeviceId(context: Context): String

    @JvmStatic
    private external fun nativeGetDeviceSnapshot(context: Context): Array<String>

    @JvmStatic
    private external fun nativeSignDeviceReport(
        context: Context,
        bodyTemplate: String,
        canonicalTemplate: String,
    ): Array<String>

    @JvmStatic
    private external fun nativeSignAppAction(
        context: Context,
        method: String,
        path: String,
        walletLower: String,
        timestamp: String,
        nonce: String,
        bodyTemplate: String,
    ): Array<String>

    @JvmStatic
    private external fun nativeSignActPost(
        context: Context,
        path: String,
        walletLower: String,
        timestamp: String,
        nonce: String,
        bodyTemplate: String,
    ): Array<String>

    @JvmStatic
    private external fun nativeSignActGet(
        context: Context,
        pathWithSortedQuery: String,
        walletLower: String,
        timestamp: String,
        nonce: String,
    ): Array<String>

    @JvmStatic
    private external fun nativeGetApkSignatureSha256(context: Context): String

    @JvmStatic
    private external fun nativeIsRooted(): Boolean

    @JvmStatic
    private external fun nativeIsEmulator(): Boolean

    @JvmStatic
    private external fun nativeEncryptWalletShadow(plainText: String): String

    @JvmStatic
    private external fun nativeDecryptWalletShadow(payload: String): String
}
