/*
 * Answers device-environment questions from android.os.Build and the secure settings provider:
 * primary ABI, emulator heuristics, brand whitelist and Android ID validity. isUnsupportedDevice
 * combines the ABI, brand and emulator checks into one block decision. The Android ID checks stand
 * apart and are not consulted by it.
 */
package com.jalmera.device

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceGuard {
    private val INVALID_ANDROID_ID_SET = setOf("0000000000000000", "unknown", "9774d56d682e549c")
    private val DOMESTIC_BRAND_WHITELIST = setOf(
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

    /**
     * Build.SUPPORTED_ABIS lists ABIs in preference order, so the first is the primary one; an
     * empty array yields an empty string.
     */
    fun primaryCpuArch(): String = Build.SUPPORTED_ABIS?.firstOrNull().orEmpty()

    /**
     * Substring match, so both "x86" and "x86_64" count.
     */
    fun isX86Arch(): Boolean = primaryCpuArch().lowercase().contains("x86")

    fun isEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT ?: ""
        val model = Build.MODEL ?: ""
        val manufacturer = Build.MANUFACTURER ?: ""
        val brand = Build.BRAND ?: ""
        val device = Build.DEVICE ?: ""
        val product = Build.PRODUCT ?: ""
        val hardware = Build.HARDWARE ?: ""
        val board = Build.BOARD ?: ""
        // Any single match returns true. Some prefix checks, such as startsWith("generic") on
        // fingerprint, brand and device, are case-sensitive, while the others ignore case.
        return fingerprint.startsWith("generic") ||
            fingerprint.startsWith("unknown") ||
            fingerprint.contains("emulator", ignoreCase = true) ||
            fingerprint.contains("vbox", ignoreCase = true) ||
            model.contains("google_sdk", ignoreCase = true) ||
            model.contains("Emulator", ignoreCase = true) ||
            model.contains("Android SDK built for x86", ignoreCase = true) ||
            manufacturer.contains("Genymotion", ignoreCase = true) ||
            manufacturer.contains("unknown", ignoreCase = true) ||
            brand.startsWith("generic") ||
            brand.startsWith("android", ignoreCase = true) ||
            device.startsWith("generic") ||
            device.startsWith("emulator", ignoreCase = true) ||
            product == "google_sdk" ||
            product.contains("sdk", ignoreCase = true) ||
            hardware.contains("goldfish", ignoreCase = true) ||
            hardware.contains("ranchu", ignoreCase = true) ||
            hardware.contains("vbox86", ignoreCase = true) ||
            board.contains("nox", ignoreCase = true)
    }

    fun isDomesticBrandWhitelisted(): Boolean {
        // Lowercased but not trimmed, so the values must equal a set entry exactly.
        val brand = (Build.BRAND ?: "").lowercase()
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase()
        return DOMESTIC_BRAND_WHITELIST.contains(brand) || DOMESTIC_BRAND_WHITELIST.contains(manufacturer)
    }

    /**
     * Compares two fixed literals; as written the result is false, so callers go on to their other
     * checks.
     */
    fun allowEmulatorRuntime(): Boolean = "test".equals("prod", ignoreCase = true)

    // 统一阻断规则：国产品牌例外仅允许非 x86 真机；x86/emulator 一律阻断。
    fun isUnsupportedDevice(): Boolean {
        // Order matters: a whitelisted brand is judged only by ABI, so the emulator heuristics
        // never apply to it. For example, a whitelisted brand on "arm64-v8a" passes even when
        // isEmulator would return true.
        if (allowEmulatorRuntime()) return false
        if (isDomesticBrandWhitelisted()) return isX86Arch()
        return isX86Arch() || isEmulator()
    }

    fun isInvalidAndroidId(context: Context): Boolean {
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.trim()
                ?.lowercase()
                .orEmpty()
        return isInvalidAndroidIdValue(androidId)
    }

    /**
     * Null, blank or whitespace-only input counts as invalid, as does any value found in
     * INVALID_ANDROID_ID_SET after trimming and lowercasing.
     */
    fun isInvalidAndroidIdValue(value: String?): Boolean {
        val normalized = value?.trim()?.lowercase().orEmpty()
        return normalized.isBlank() || INVALID_ANDROID_ID_SET.contains(normalized)
    }
}
