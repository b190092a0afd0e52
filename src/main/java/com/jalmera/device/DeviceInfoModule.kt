/*
 * Exposes a React Native module named OW3DeviceInfo whose getDeviceInfo promise resolves with a
 * flat map of device, storage and memory facts. Values come from a positional string array
 * returned by DeviceSecurityNative.getDeviceSnapshot, read through safe and converted by
 * parseBool, parseInt, parseLong and normalizeTier. Only the memory class comes from
 * ActivityManager. A failure resolves the promise with a fallback map of the same keys instead of
 * rejecting, so callers see one shape on either path.
 */
package com.jalmera.device

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.jalmera.devicesec.DeviceSecurityNative

class DeviceInfoModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Name under which JavaScript looks up this module.
   */
  override fun getName(): String = "OW3DeviceInfo"

  // 直接输出当前执行环境采集的所有硬件与系统特征
  @ReactMethod
  fun getDeviceInfo(promise: Promise) {
    // Snapshot layout by index: 0 device id, 1 Android ID invalid flag, 2 release, 3 SDK level,
    // 4-10 brand through board, 11 emulator flag, 12 CPU arch, 13-14 storage bytes, 15 storage
    // tier, 16-17 memory bytes, 18 root flag, 19-22 build and system properties, 23-24 sensor
    // flags, 25 memory tier. MainActivity relies on the same positions.
    runCatching {
      val result = Arguments.createMap()
      val snapshot = DeviceSecurityNative.getDeviceSnapshot(reactContext.applicationContext)
      val deviceId = safe(snapshot, 0)
      val androidIdInvalid = parseBool(safe(snapshot, 1))
      // Release and SDK level fall back to Build values when their entries are missing, and the
      // SDK level also falls back when its entry isn't an integer.
      val systemVersion = safe(snapshot, 2, Build.VERSION.RELEASE ?: "")
      val sdkInt = parseInt(safe(snapshot, 3), Build.VERSION.SDK_INT)
      val brand = safe(snapshot, 4)
      val manufacturer = safe(snapshot, 5)
      val model = safe(snapshot, 6)
      val device = safe(snapshot, 7)
      val product = safe(snapshot, 8)
      val hardware = safe(snapshot, 9)
      val board = safe(snapshot, 10)
      val isEmulator = parseBool(safe(snapshot, 11))
      val cpuArch = safe(snapshot, 12)
      val storageAvailableBytes = parseLong(safe(snapshot, 13))
      val storageTotalBytes = parseLong(safe(snapshot, 14))
      val storageTier = normalizeTier(safe(snapshot, 15))
      val memoryAvailableBytes = parseLong(safe(snapshot, 16))
      val memoryTotalBytes = parseLong(safe(snapshot, 17))
      val isRooted = parseBool(safe(snapshot, 18))
      val buildFingerprint = safe(snapshot, 19)
      val buildTags = safe(snapshot, 20)
      val roHardware = safe(snapshot, 21)
      val roKernelQemu = safe(snapshot, 22)
      val hasAccelerometer = parseBool(safe(snapshot, 23))
      val hasLightSensor = parseBool(safe(snapshot, 24))
      var memoryTier = normalizeTier(safe(snapshot, 25))
      val memoryClassMb = readMemoryInfo().first
      // A missing or unrecognised memory tier is derived from total memory. 6 GiB (6442450944
      // bytes) is at least 4 GiB (4294967296) but below 8 GiB (8589934592), so it becomes "mid". A
      // total of 0, from a missing or unparsable entry, leaves "unknown".
      if (memoryTier == "unknown") {
        memoryTier = if (memoryTotalBytes > 0L) {
          when {
            memoryTotalBytes >= 8L * 1024L * 1024L * 1024L -> "high"
            memoryTotalBytes >= 4L * 1024L * 1024L * 1024L -> "mid"
            else -> "low"
          }
        } else {
          "unknown"
        }
      }

      result.putString("deviceId", deviceId)
      result.putBoolean("androidIdInvalid", androidIdInvalid)
      result.putString("platform", "android")
      result.putString("systemVersion", systemVersion)
      result.putInt("sdkInt", sdkInt)
      result.putString("brand", brand)
      result.putString("manufacturer", manufacturer)
      result.putString("model", model)
      result.putString("device", device)
      result.putString("product", product)
      result.putString("hardware", hardware)
      result.putString("board", board)
      result.putBoolean("isEmulator", isEmulator)
      result.putBoolean("isRooted", isRooted)
      result.putString("buildFingerprint", buildFingerprint)
      result.putString("buildTags", buildTags)
      result.putString("roHardware", roHardware)
      result.putString("roKernelQemu", roKernelQemu)
      result.putBoolean("hasAccelerometer", hasAccelerometer)
      result.putBoolean("hasLightSensor", hasLightSensor)
      result.putString("cpuArch", cpuArch)
      // Byte counts go over the bridge as doubles, which hold whole numbers exactly up to 2^53,
      // far above any storage or memory size.
      result.putDouble("storageAvailableBytes", storageAvailableBytes.toDouble())
      result.putDouble("storageTotalBytes", storageTotalBytes.toDouble())
      result.putString("storageTier", storageTier)
      result.putDouble("memoryAvailableBytes", memoryAvailableBytes.toDouble())
      result.putDouble("memoryTotalBytes", memoryTotalBytes.toDouble())
      result.putInt("memoryClassMb", memoryClassMb)
      result.putString("memoryTier", memoryTier)

      promise.resolve(result)
    }.onFailure {
      // Same keys as the success map, filled with empty strings, false, zero and "unknown", except
      // that androidIdInvalid is true.
      val fallback = Arguments.createMap()
      fallback.putString("deviceId", "")
      fallback.putBoolean("androidIdInvalid", true)
      fallback.putString("platform", "android")
      fallback.putString("systemVersion", Build.VERSION.RELEASE ?: "")
      fallback.putInt("sdkInt", Build.VERSION.SDK_INT)
      fallback.putString("brand", "")
      fallback.putString("manufacturer", "")
      fallback.putString("model", "")
      fallback.putString("device", "")
      fallback.putString("product", "")
      fallback.putString("hardware", "")
      fallback.putString("board", "")
      fallback.putBoolean("isEmulator", false)
      fallback.putBoolean("isRooted", false)
      fallback.putString("buildFingerprint", "")
      fallback.putString("buildTags", "")
      fallback.putString("roHardware", "")
      fallback.putString("roKernelQemu", "")
      fallback.putBoolean("hasAccelerometer", false)
      fallback.putBoolean("hasLightSensor", false)
      fallback.putString("cpuArch", "")
      fallback.putDouble("storageAvailableBytes", 0.0)
      fallback.putDouble("storageTotalBytes", 0.0)
      fallback.putString("storageTier", "unknown")
      fallback.putDouble("memoryAvailableBytes", 0.0)
      fallback.putDouble("memoryTotalBytes", 0.0)
      fallback.putInt("memoryClassMb", 0)
      fallback.putString("memoryTier", "unknown")
      promise.resolve(fallback)
    }
  }

  // 读取应用可用的内存等级（memoryClass，单位 MB）
  private fun readMemoryInfo(): Pair<Int, String> {
    // The return inside the lambda leaves readMemoryInfo directly, since runCatching is inline.
    // getDeviceInfo reads only the first element of the pair.
    return runCatching {
      val activityManager =
        reactContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0 to "unknown"
      activityManager.memoryClass to "ok"
    }.getOrElse { 0 to "unknown" }
  }

  private fun safe(values: Array<String>, index: Int, fallback: String = ""): String =
    if (index in values.indices) values[index] else fallback

  /**
   * Only a case-insensitive "true" is true; empty or any other text is false.
   */
  private fun parseBool(value: String): Boolean = value.equals("true", ignoreCase = true)

  private fun parseInt(value: String, fallback: Int): Int = value.toIntOrNull() ?: fallback

  /**
   * Missing or non-numeric text becomes 0, which getDeviceInfo treats as an unknown memory total.
   */
  private fun parseLong(value: String): Long = value.toLongOrNull() ?: 0L

  /**
   * Case-insensitive: "HIGH" becomes "high", while "medium" or an empty string becomes "unknown".
   */
  private fun normalizeTier(value: String): String =
    when (value.lowercase()) {
      "high", "mid", "low", "unknown" -> value.lowercase()
      else -> "unknown"
    }
}
