/*
 * Round-trips mixed-script text with emoji through encrypt and decrypt, and checks that
 * ciphertexts differ on each call and that corrupted or non-base64 input rejects.
 */
package com.jalmera.walletshadow

import com.jalmera.JsCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class WalletShadowCryptoModuleTest {
  @Test
  fun encryptsAndDecryptsTheShadow() {
    val text = "助记词 wallet ✓ 🔐"
    val payload = JsCall("OW3WalletShadowCrypto", "encryptString", text).value as String
    // Encrypting the same text twice must give different payloads.
    assertNotEquals(payload, JsCall("OW3WalletShadowCrypto", "encryptString", text).value)
    assertEquals(text, JsCall("OW3WalletShadowCrypto", "decryptString", payload).value)

    // Flipping the low bit of byte 20 of the decoded payload must make decryption fail rather than
    // return altered text.
    val flipped = Base64.getDecoder().decode(payload).also { it[20] = (it[20].toInt() xor 1).toByte() }
    val tampered = Base64.getEncoder().encodeToString(flipped)
    assertEquals("E_WALLET_SHADOW_DECRYPT", JsCall("OW3WalletShadowCrypto", "decryptString", tampered).code)
    assertEquals("E_WALLET_SHADOW_DECRYPT", JsCall("OW3WalletShadowCrypto", "decryptString", "not base64!").code)
  }
}
