/*
 * Launches MainActivity under Robolectric and checks that the React host holds the five named
 * modules, and that an unsupported-device dialog blocks some device setups but not others.
 */
package com.jalmera

import android.content.DialogInterface
import android.provider.Settings
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startsWithAllFiveModulesInTheReactHost() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // ReactActivity.onCreate starts the host, so the context exists after setup; the non-null
    // assertion fails the test if it does not.
    val context = (activity.application as ReactApplication).reactHost.currentReactContext!!
    listOf("OW3DeviceInfo", "OW3DeviceSecurity", "OW3CurrentLocation", "OW3ApkInstaller", "OW3WalletShadowCrypto")
      .forEach { assertNotNull(it, context.getNativeModule(it)) }
  }

  @Test
  fun defaultDeviceIsBlockedByAnUncancelableDialog() {
    // Robolectric's default build values are expected to trigger the dialog.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertTrue(dialog.isShowing)
    assertEquals(activity.getString(R.string.unsupported_device_title), shadowOf(dialog).title)
    assertEquals(activity.getString(R.string.unsupported_device_message), shadowOf(dialog).message)
    assertEquals(activity.getString(R.string.unsupported_device_exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
    assertFalse(shadowOf(dialog).isCancelable)
    // Because the dialog cannot be cancelled, back must leave the activity running rather than
    // finishing it.
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
  }

  /**
   * Resets dialog tracking first so the result reflects only this launch; brand also sets the
   * manufacturer, and the Android ID is written before MainActivity is created.
   */
  private fun blocked(brand: String, abi: String, androidId: String, hardware: String = "qcom"): Boolean {
    ShadowDialog.reset()
    ShadowBuild.setBrand(brand)
    ShadowBuild.setManufacturer(brand)
    ShadowBuild.setHardware(hardware)
    ShadowBuild.setSupportedAbis(arrayOf(abi))
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, androidId)
    Robolectric.buildActivity(MainActivity::class.java).setup()
    return ShadowDialog.getLatestDialog()?.isShowing == true
  }

  @Test
  fun blocksX86EmulatorsAndInvalidAndroidIds() {
    assertFalse(blocked("xiaomi", "arm64-v8a", "1a2b3c4d5e6f7a8b"))
    assertTrue(blocked("xiaomi", "x86_64", "1a2b3c4d5e6f7a8b"))
    // Hardware alone flips the outcome: this case differs from the next only in ranchu versus the
    // default qcom.
    assertTrue(blocked("google", "arm64-v8a", "1a2b3c4d5e6f7a8b", hardware = "ranchu"))
    assertFalse(blocked("google", "arm64-v8a", "1a2b3c4d5e6f7a8b"))
    // Only the Android ID differs from the first case, so this value by itself causes blocking.
    assertTrue(blocked("xiaomi", "arm64-v8a", "9774d56d682e549c"))
  }
}
