/*
 * Launches the system installer on an APK file for JavaScript, resolving true as soon as that
 * activity starts, not when installation finishes.
 */
package com.jalmera.update

import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

class ApkInstallerModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "OW3ApkInstaller"

  /**
   * Hands the downloaded APK to the system installer through this app's FileProvider.
   */
  @ReactMethod
  fun installApk(filePath: String, promise: Promise) {
    try {
      val file = File(filePath)
      if (!file.exists()) {
        promise.reject("E_APK_NOT_FOUND", "APK not found: $filePath", null)
        return
      }
      // The authority must match a FileProvider declared for this package; a file outside its
      // configured roots throws and rejects E_APK_INSTALL.
      val uri = FileProvider.getUriForFile(reactContext, "${reactContext.packageName}.fileprovider", file)
      val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (throwable: Throwable) {
      promise.reject("E_APK_INSTALL", throwable.message, throwable)
    }
  }
}
