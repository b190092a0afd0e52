/*
 * Exposes the native signing library to React Native JavaScript as a promise-based module,
 * registered under the name returned by getName. Each method passes the application context and
 * its arguments to DeviceSecurityNative, copies the returned string array into a map by fixed
 * positions, and resolves the promise with that map. Any Throwable becomes a rejection with the
 * single code OW3_SIGN_FAILED. The rejection message is filtered through opaqueMessage, so
 * JavaScript only ever sees one of a few fixed tokens, while the original throwable is still
 * attached as the cause.
 */
package com.jalmera.devicesec

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DeviceSecurityModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "OW3DeviceSecurity"

    /**
     * Never rejects. It reports whether the library loaded, together with the load failure's
     * message or an explicit null, so JavaScript can check this before calling the signing
     * methods, which otherwise reject with SIGN_INIT_FAIL.
     */
    @ReactMethod
    fun isAvailable(promise: Promise) {
        val result = Arguments.createMap()
        result.putBoolean("available", DeviceSecurityNative.isAvailable())
        val loadErr = DeviceSecurityNative.loadErrorMessage()
        if (loadErr != null) {
            result.putString("error", loadErr)
        } else {
            // putNull keeps the error key present in the map even when loading succeeded.
            result.putNull("error")
        }
        promise.resolve(result)
    }

    @ReactMethod
    fun getDeviceId(promise: Promise) {
        try {
            promise.resolve(DeviceSecurityNative.getDeviceId(reactContext.applicationContext))
        } catch (e: Throwable) {
            // A null message, or any message other than the known tokens, is replaced by DID_FAIL.
            promise.reject("OW3_SIGN_FAILED", opaqueMessage(e, "DID_FAIL"), e)
        }
    }

    @ReactMethod
    fun signDeviceReport(bodyTemplate: String, canonicalTemplate: String, promise: Promise) {
        try {
            // The result is read by position: index 0 is deviceId, 1 is bodySha256 and 2 is
            // signature. An array shorter than three throws inside the try, so the call rejects
            // with SIGN_FAIL.
            val arr = DeviceSecurityNative.signDeviceReport(
                reactContext.applicationContext,
                bodyTemplate,
                canonicalTemplate,
            )
            val map = Arguments.createMap()
            map.putString("deviceId", arr[0])
            map.putString("bodySha256", arr[1])
            map.putString("signature", arr[2])
            promise.resolve(map)
        } catch (e: Throwable) {
            promise.reject("OW3_SIGN_FAILED", opaqueMessage(e, "SIGN_FAIL"), e)
        }
    }

    @ReactMethod
    fun signAppAction(
        method: String,
        path: String,
        walletLower: String,
        timestamp: String,
        nonce: String,
        bodyTemplate: String,
        promise: Promise,
    ) {
        try {
            // Arguments are passed through unchanged and in the native parameter order. The result
            // carries a fourth element at index 3, returned as signedBody.
            val arr = DeviceSecurityNative.signAppAction(
                reactContext.applicationContext,
                method,
                path,
                walletLower,
                timestamp,
                nonce,
                bodyTemplate,
            )
            val map = Arguments.createMap()
            map.putString("deviceId", arr[0])
            map.putString("bodySha256", arr[1])
            map.putString("signature", arr[2])
            map.putString("signedBody", arr[3])
            promise.resolve(map)
        } catch (e: Throwable) {
            promise.reject("OW3_SIGN_FAILED", opaqueMessage(e, "SIGN_FAIL"), e)
        }
    }

    @ReactMethod
    fun signActPost(
        path: String,
        walletLower: String,
        timestamp: String,
        nonce: String,
        bodyTemplate: String,
        promise: Promise,
    ) {
        try {
            // Same flow as signAppAction, but with no method argument; it also reads four
            // elements, including signedBody.
            val arr = DeviceSecurityNative.signActPost(
                reactContext.applicationContext,
                path,
                walletLower,
                timestamp,
                nonce,
                bodyTemplate,
            )
            val map = Arguments.createMap()
            map.putString("deviceId", arr[0])
            map.putString("bodySha256", arr[1])
            map.putString("signature", arr[2])
            map.putString("signedBody", arr[3])
            promise.resolve(map)
        } catch (e: Throwable) {
            promise.reject("OW3_SIGN_FAILED", opaqueMessage(e, "SIGN_FAIL"), e)
        }
    }

    @ReactMethod
    fun getAppIntegrity(promise: Promise) {
        try {
            // This call runs first and is the only one here that can throw. If the library is not
            // loaded, the rejection carries SIGN_INIT_FAIL, which opaqueMessage passes through
            // unchanged.
            val sign = DeviceSecurityNative.getApkSignatureSha256(reactContext.applicationContext)
            val map = Arguments.createMap()
            map.putString("appSignSha256", sign)
            // isRooted and isEmulator never throw; they report false when the native call fails.
            map.putBoolean("isRooted", DeviceSecurityNative.isRooted())
            map.putBoolean("isEmulator", DeviceSecurityNative.isEmulator())
            promise.resolve(map)
        } catch (e: Throwable) {
            promise.reject("OW3_SIGN_FAILED", opaqueMessage(e, "INTEGRITY_FAIL"), e)
        }
    }

    @ReactMethod
    fun signActGet(
        pathWithSortedQuery: String,
        walletLower: String,
        timestamp: String,
        nonce: String,
        promise: Promise,
    ) {
        try {
            // No body template is passed here, and only three elements are read, so the resolved
            // map has no signedBody.
            val arr = DeviceSecurityNative.signActGet(
                reactContext.applicationContext,
                pathWithSortedQuery,
                walletLower,
                timestamp,
                nonce,
            )
            val map = Arguments.createMap()
            map.putString("deviceId", arr[0])
            map.putString("bodySha256", arr[1])
            map.putString("signature", arr[2])
            promise.resolve(map)
        } catch (e: Throwable) {
            promise.reject("OW3_SIGN_FAILED", opaqueMessage(e, "SIGN_FAIL"), e)
        }
    }

    /**
     * Example: a message of SIGN_INIT_FAIL is returned as is, while a null message or text such as
     * an index-out-of-bounds message returns the fallback, e.g. SIGN_FAIL.
     */
    private fun opaqueMessage(t: Throwable, fallback: String): String {
        val m = t.message ?: return fallback
        return when (m) {
            "INTEGRITY_FAIL", "SIGN_FAIL", "SIGN_INIT_FAIL", "DID_FAIL" -> m
            else -> fallback
        }
    }
}
