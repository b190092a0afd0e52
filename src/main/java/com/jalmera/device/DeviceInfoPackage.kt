/*
 * Gives the React host one DeviceInfoModule, built on the application context it passes in, as
 * this package's only native module.
 */
package com.jalmera.device

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class DeviceInfoPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(DeviceInfoModule(reactContext))
}
