/*
 * Hands the React host exactly one CurrentLocationModule, which it registers under the name
 * OW3CurrentLocation.
 */
package com.jalmera.location

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class CurrentLocationPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(CurrentLocationModule(reactContext))
}
