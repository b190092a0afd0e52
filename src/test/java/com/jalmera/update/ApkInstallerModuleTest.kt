/*
 * Writes a small file as an APK into the cache directory, checks the installer intent the module
 * starts, then checks that a missing file rejects.
 */
package com.jalmera.update

import android.content.Intent
import com.jalmera.JsCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApkInstallerModuleTest {
  @Test
  fun startsThePackageInstallerForAnExistingApk() {
    val app = RuntimeEnvironment.getApplication()
    val apk = File(app.cacheDir, "update.apk").apply { writeText("apk") }
    assertEquals(true, JsCall("OW3ApkInstaller", "installApk", apk.path).value)
    // Returns the intent that the module's startActivity call recorded.
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The authority is the package name plus .fileprovider, and the file is expected under a cache
    // path segment.
    assertEquals("content://com.jalmera.fileprovider/cache/update.apk", intent.data.toString())
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    assertEquals("E_APK_NOT_FOUND", JsCall("OW3ApkInstaller", "installApk", File(app.cacheDir, "none.apk").path).code)
  }
}
