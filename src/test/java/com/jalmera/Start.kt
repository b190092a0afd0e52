/*
 * Launches MainActivity once with device values taken from system properties, reports whether the
 * unsupported-device dialog showed, then replays a call file line by line through JsCall and
 * prints each outcome.
 */
package com.jalmera

import android.os.Build
import android.provider.Settings
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * mvn -q test -Dtest=Start -Dcalls=FILE [-Dbrand=B] [-Dabi=A] [-DandroidId=ID]: launches MainActivity on
 * the given device, then plays each line of FILE, `Module.method ["arg", ...]`, as the JS side.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    // Each property is optional; an unset one leaves Robolectric's default in place.
    System.getProperty("brand")?.let {
      ShadowBuild.setBrand(it)
      ShadowBuild.setManufacturer(it)
    }
    System.getProperty("abi")?.let { ShadowBuild.setSupportedAbis(arrayOf(it)) }
    System.getProperty("androidId")?.let {
      Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, it)
    }
    Robolectric.buildActivity(MainActivity::class.java).setup()
    println("unsupported-device dialog: " + if (ShadowDialog.getLatestDialog()?.isShowing == true) "shown" else "not shown")
    File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
      val (call, json) = line.trim().split(" ", limit = 2)
      // A line such as OW3DeviceSecurity.getDeviceId [] splits at the first space into call and
      // JSON, then at the dot; a line with no space has no JSON part and throws.
      val (module, method) = call.split(".")
      // Every JSON element is read as a string, since JsCall passes only strings.
      val args = JSONArray(json).let { array -> Array(array.length()) { array.getString(it) } }
      println("$call ${JsCall(module, method, *args)}")
    }
  }
}
