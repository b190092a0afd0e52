package com.jalmera

import android.content.DialogInterface
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startsWithAllFiveModulesInTheReactHost() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val context = (activity.application as ReactApplication).reactHost.currentReactContext!!
    listOf("OW3DeviceInfo", "OW3DeviceSecurity", "OW3CurrentLocation", "OW3ApkInstaller", "OW3WalletShadowCrypto")
      .forEach { assertNotNull(it, context.getNativeModule(it)) }
  }

  @Test
  fun defaultDeviceIsBlockedByAnUncancelableDialog() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertTrue(dialog.isShowing)
    assertEquals(activity.getString(R.string.unsupported_device_title), shadowOf(dialog).title)
    assertEquals(activity.getString(R.string.unsupported_device_message), shadowOf(dialog).message)
    assertEquals(activity.getString(R.string.unsupported_device_exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
    assertFalse(shadowOf(dialog).isCancelable)
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
  }
}
