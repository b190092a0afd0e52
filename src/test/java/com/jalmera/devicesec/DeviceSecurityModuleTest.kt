/*
 * Checks each DeviceSecurity call against values recomputed here: a device ID hashed from package
 * and Android ID, the signing-certificate hash, and HMAC signatures over a newline-joined
 * canonical text, all as lowercase hex.
 */
package com.jalmera.devicesec

import android.content.pm.Signature
import android.provider.Settings
import com.jalmera.JsCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class DeviceSecurityModuleTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Each byte becomes two lowercase hex digits, so a SHA-256 digest yields 64 characters.
   */
  private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).hex()

  /**
   * Must use the same fixed key as the module for the signature assertions to match.
   */
  private fun hmac(text: String) = Mac.getInstance("HmacSHA256").run {
    init(SecretKeySpec("ow3-app-signing-secret-5d8e1c7a94b2f063".toByteArray(), "HmacSHA256"))
    doFinal(text.toByteArray()).hex()
  }

  private fun androidId(id: String) = Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)

  @Test
  fun nativeLibraryIsAvailable() {
    assertEquals(mapOf("available" to true, "error" to null), JsCall("OW3DeviceSecurity", "isAvailable").map)
  }

  @Test
  fun deviceIdHashesPackageAndAndroidId() {
    // Surrounding spaces and uppercase are expected to be trimmed and lowercased before the ID is
    // hashed together with the package name.
    androidId(" 1A2B3C4D5E6F7A8B ")
    assertEquals(sha256("com.jalmera:1a2b3c4d5e6f7a8b".toByteArray()), JsCall("OW3DeviceSecurity", "getDeviceId").value)
    androidId("9774d56d682e549c")
    // Rejection is checked through message, not code, for this ID.
    assertEquals("DID_FAIL", JsCall("OW3DeviceSecurity", "getDeviceId").message)
  }

  @Test
  fun appIntegrityHashesTheSigningCertificate() {
    // With no signing certificate on the package, integrity rejects.
    assertEquals("INTEGRITY_FAIL", JsCall("OW3DeviceSecurity", "getAppIntegrity").message)
    val certificate = byteArrayOf(0x30, 0x0a, 0x01, 0x7f)
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(certificate))
    // Build tags decide isRooted: release-keys gives false, and test-keys gives true.
    ShadowBuild.setTags("release-keys")
    assertEquals(mapOf("appSignSha256" to sha256(certificate), "isRooted" to false, "isEmulator" to false), JsCall("OW3DeviceSecurity", "getAppIntegrity").map)
    ShadowBuild.setTags("test-keys")
    assertEquals(true, JsCall("OW3DeviceSecurity", "getAppIntegrity").map["isRooted"])
  }

  @Test
  fun signersSignTheCanonicalText() {
    androidId("1a2b3c4d5e6f7a8b")
    val id = sha256("com.jalmera:1a2b3c4d5e6f7a8b".toByteArray())
    // The placeholder appears twice and next to a non-ASCII character, so every occurrence must be
    // replaced and the body hashed as UTF-8.
    val template = """{"device":"{{deviceId}}","memo":"€ {{deviceId}}"}"""
    val body = template.replace("{{deviceId}}", id)
    val bodySha = sha256(body.toByteArray())
    // Canonical text: method, path, the three fixed fields in call order, body hash and device ID,
    // one per line.
    fun signed(method: String, sha: String) =
      hmac(listOf(method, "/v1/act", "0xabc", "1700000000", "n1", sha, id).joinToString("\n"))
    val action = mapOf("deviceId" to id, "bodySha256" to bodySha, "signature" to signed("PUT", bodySha), "signedBody" to body)

    // signDeviceReport fills deviceId and bodySha256 in its second template but leaves an unknown
    // placeholder such as {{x}} as written.
    assertEquals(
      mapOf("deviceId" to id, "bodySha256" to bodySha, "signature" to hmac("$id|$bodySha|{{x}}")),
      JsCall("OW3DeviceSecurity", "signDeviceReport", template, "{{deviceId}}|{{bodySha256}}|{{x}}").map,
    )
    assertEquals(action, JsCall("OW3DeviceSecurity", "signAppAction", "PUT", "/v1/act", "0xabc", "1700000000", "n1", template).map)
    // signActPost is expected to equal signAppAction with method POST.
    assertEquals(
      action + ("signature" to signed("POST", bodySha)),
      JsCall("OW3DeviceSecurity", "signActPost", "/v1/act", "0xabc", "1700000000", "n1", template).map,
    )
    // signActGet hashes an empty body and returns no signedBody.
    val emptySha = sha256(ByteArray(0))
    assertEquals(
      mapOf("deviceId" to id, "bodySha256" to emptySha, "signature" to signed("GET", emptySha)),
      JsCall("OW3DeviceSecurity", "signActGet", "/v1/act", "0xabc", "1700000000", "n1").map,
    )
    // An all-zeros Android ID also makes signing reject with DID_FAIL.
    androidId("0000000000000000")
    assertEquals("DID_FAIL", JsCall("OW3DeviceSecurity", "signActPost", "/v1/act", "0xabc", "1", "n1", "{}").message)
  }
}
