/*
 * Exposes to React Native JavaScript two promise-based methods that hand a string to
 * DeviceSecurityNative for encryption or decryption, resolving with its result or rejecting with
 * the caught error.
 */
package com.jalmera.walletshadow

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.jalmera.devicesec.DeviceSecurityNative

class WalletShadowCryptoModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * JavaScript finds the module by this name, so renaming it breaks callers.
   */
  override fun getName(): String = "OW3WalletShadowCrypto"

  @ReactMethod
  fun encryptString(plainText: String, promise: Promise) {
    try {
      promise.resolve(DeviceSecurityNative.encryptWalletShadow(plainText))
    } catch (throwable: Throwable) {
      promise.reject("E_WALLET_SHADOW_ENCRYPT", throwable.message, throwable)
    }
  }

  @ReactMethod
  fun decryptString(payload: String, promise: Promise) {
    try {
      promise.resolve(DeviceSecurityNative.decryptWalletShadow(payload))
    } catch (throwable: Throwable) {
      promise.reject("E_WALLET_SHADOW_DECRYPT", throwable.message, throwable)
    }
  }
}
