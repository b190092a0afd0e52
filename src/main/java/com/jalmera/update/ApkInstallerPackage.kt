/*
 * Hands the React host exactly one ApkInstallerModule, which it registers under the name
 * OW3ApkInstaller.
 */
package com.jalmera.update

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ApkInstallerPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ApkInstallerModule(reactContext))
}
