/*
 * Sets the Android ID, build fields, memory, one sensor and storage stats under Robolectric, then
 * checks each field of the map that getDeviceInfo resolves.
 */
package com.jalmera.device

import android.app.ActivityManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import com.jalmera.JsCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DeviceInfoModuleTest {
  @Test
  fun reportsTheNativeSnapshot() {
    val app = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7a8b")
    ShadowBuild.setBrand("xiaomi")
    ShadowBuild.setModel("23049PCD8G")
    ShadowBuild.setHardware("qcom")
    ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    val gib = 1024L * 1024L * 1024L
    // 2 GiB free out of 6 GiB is expected to be reported as the mid memory tier.
    shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(
      ActivityManager.MemoryInfo().apply {
        availMem = 2 * gib
        totalMem = 6 * gib
      },
    )
    // Only an accelerometer is registered, which is why the light sensor is expected to read
    // false.
    shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
      .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    // Arguments are path, total blocks, free blocks and available blocks: 100 GiB divided by the
    // block size gives the total, and 1000 available blocks of 4096 bytes give the expected
    // 4096000.
    ShadowStatFs.registerStats(app.filesDir, (100 * gib / ShadowStatFs.BLOCK_SIZE).toInt(), 1000, 1000)

    val info = JsCall("OW3DeviceInfo", "getDeviceInfo").map
    // Only the length of deviceId is checked: 64 characters, the length of a SHA-256 hex string.
    assertEquals(64, (info["deviceId"] as String).length)
    assertEquals(false, info["androidIdInvalid"])
    assertEquals(listOf("xiaomi", "23049PCD8G", "qcom", "arm64-v8a"), listOf(info["brand"], info["model"], info["hardware"], info["cpuArch"]))
    assertEquals(listOf(2.0 * gib, 6.0 * gib, "mid"), listOf(info["memoryAvailableBytes"], info["memoryTotalBytes"], info["memoryTier"]))
    assertEquals(listOf(true, false), listOf(info["hasAccelerometer"], info["hasLightSensor"]))
    assertEquals(listOf(4096000.0, 100.0 * gib, "mid"), listOf(info["storageAvailableBytes"], info["storageTotalBytes"], info["storageTier"]))
  }
}
