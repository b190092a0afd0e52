/*
 * Supplies a single DeviceSecurityModule, built on the host's application context, which the host
 * then registers under that module's name.
 */
package com.jalmera.devicesec

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class DeviceSecurityPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(DeviceSecurityModule(reactContext))
}
