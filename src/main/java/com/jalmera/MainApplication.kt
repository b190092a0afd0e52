/*
 * Builds the application's React host lazily on first access, combining the autolinked package
 * list with five app-specific native module packages, and initialises React Native when the
 * process starts.
 */
package com.jalmera

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.jalmera.device.DeviceInfoPackage
import com.jalmera.devicesec.DeviceSecurityPackage
import com.jalmera.location.CurrentLocationPackage
import com.jalmera.update.ApkInstallerPackage
import com.jalmera.walletshadow.WalletShadowCryptoPackage

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Appended after the autolinked packages so these app-specific modules are registered
          // alongside them.
          add(DeviceInfoPackage())
          add(DeviceSecurityPackage())
          add(CurrentLocationPackage())
          add(ApkInstallerPackage())
          add(WalletShadowCryptoPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }
}
