/*
 * Hosts the React Native root component and, on creation, decides from a native device snapshot
 * whether to lock the app behind a non-cancellable exit dialog. onCreate calls
 * isBlockedByNativeSnapshot, which reads snapshot fields by position through safe. A positive
 * result sets isBlockedDevice and shows the dialog, and that flag then makes onBackPressed ignore
 * back presses until the user exits.
 */
package com.jalmera

import android.app.AlertDialog
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.jalmera.device.DeviceGuard
import com.jalmera.devicesec.DeviceSecurityNative
import kotlin.system.exitProcess

class MainActivity : ReactActivity() {
    private var isBlockedDevice = false
    /**
     * Matched against the trimmed, lowercased brand and manufacturer from the snapshot, so entries
     * must be lowercase. DeviceGuard keeps its own copy of this list, and the two checks agree
     * only while both are edited together.
     */
    private val domesticBrandWhitelist = setOf(
        "huawei",
        "honor",
        "xiaomi",
        "redmi",
        "oppo",
        "vivo",
        "oneplus",
        "realme",
        "meizu",
        "zte",
        "nubia",
        "lenovo",
        "iqoo",
        "blackshark",
        "smartisan",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isBlockedByNativeSnapshot()) {
            isBlockedDevice = true
            showUnsupportedDeviceDialog()
        }
    }

    /**
     * Must equal the component name registered on the JavaScript side, or the root view has
     * nothing to mount.
     */
    override fun getMainComponentName(): String = "OpenWeb3Wallet"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(
            this,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled
        )

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Ignoring back keeps a blocked user from dismissing the dialog by leaving the activity.
        if (isBlockedDevice) {
            return
        }
        super.onBackPressed()
    }

    private fun showUnsupportedDeviceDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.unsupported_device_title))
            .setMessage(getString(R.string.unsupported_device_message))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.unsupported_device_exit)) { _, _ ->
                finishAffinity()
                exitProcess(0)
            }
            .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Any exception while reading or parsing the snapshot makes getOrDefault return true, so a
     * failure blocks the device. Example: brand "xiaomi" with arch "arm64-v8a" returns only the
     * Android ID flag and ignores the emulator flag. The same brand on "x86_64" falls through and
     * is blocked. Any other brand is blocked by x86, the emulator flag or an invalid Android ID.
     */
    private fun isBlockedByNativeSnapshot(): Boolean {
        if (DeviceGuard.allowEmulatorRuntime()) {
            return false
        }

        return runCatching {
            val snapshot = DeviceSecurityNative.getDeviceSnapshot(applicationContext)
            val androidIdInvalid = safe(snapshot, 1).equals("true", ignoreCase = true)
            val brand = safe(snapshot, 4).trim().lowercase()
            val manufacturer = safe(snapshot, 5).trim().lowercase()
            val isEmulator = safe(snapshot, 11).equals("true", ignoreCase = true)
            val cpuArch = safe(snapshot, 12).trim().lowercase()
            val isX86 = cpuArch.contains("x86")

            // 国产品牌例外：允许真机，但禁止在 x86 / 模拟器运行；Android ID 无效时仍然阻断。
            val isDomesticAllowed =
                domesticBrandWhitelist.contains(brand) || domesticBrandWhitelist.contains(manufacturer)
            if (isDomesticAllowed && !isX86) {
                return@runCatching androidIdInvalid
            }

            isX86 || isEmulator || androidIdInvalid
        }.getOrDefault(true)
    }

    /**
     * Returns an empty string for a missing index, so a short array reads as false flags and blank
     * values instead of throwing.
     */
    private fun safe(values: Array<String>, index: Int): String =
        if (index in values.indices) values[index] else ""
}
