/*
 * Supplies one WalletShadowCryptoModule per call, built on the application context the host passes
 * in and registered by its name.
 */
package com.jalmera.walletshadow

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class WalletShadowCryptoPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(WalletShadowCryptoModule(reactContext))
}
