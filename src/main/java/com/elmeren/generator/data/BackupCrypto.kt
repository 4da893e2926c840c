/*
 * Encrypts and decrypts archived messages with a keystore AES-GCM key and derives stable lookup
 * keys with a keystore HMAC-SHA256 key. The lookup key from key() is also the associated data for
 * encrypt and decrypt, so a ciphertext only opens under the key it was stored with.
 */
package com.elmeren.generator.data

import android.security.keystore.KeyProperties
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class BackupCrypto(
    private val aes: SecretKey = BackupKeys.get(BackupAlias, KeyProperties.KEY_ALGORITHM_AES, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT),
    identityKey: SecretKey = BackupKeys.get(IdentityAlias, KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KeyProperties.PURPOSE_SIGN)
) {
    private val mac = Mac.getInstance("HmacSHA256").apply { init(identityKey) }

    fun key(sms: BackupSms): String {
        return fingerprint(sms.identity())
    }

    fun fingerprint(data: ByteArray): String =
        mac.doFinal(data).joinToString("") {
            // Emits two lowercase hex digits per byte, so a SHA-256 MAC gives a 64-character
            // string.
            it.toInt().and(0xff).toString(16).padStart(2, '0')
        }

    fun encrypt(key: String, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(Transformation).apply { init(Cipher.ENCRYPT_MODE, aes) }
        cipher.updateAAD(key.toByteArray(Charsets.UTF_8))
        // The output is the 12-byte IV followed by ciphertext plus the 16-byte tag, the layout
        // decryptBytes reads back.
        return cipher.iv + cipher.doFinal(data)
    }

    fun decrypt(key: String, data: ByteArray): BackupSms {
        return BackupSms.unpack(decryptBytes(key, data))
    }

    fun decryptBytes(key: String, data: ByteArray): ByteArray {
        // 28 bytes is the smallest valid input: a 12-byte IV plus a 16-byte tag for empty data.
        require(data.size >= 28)
        val cipher = Cipher.getInstance(Transformation).apply { 
            init(Cipher.DECRYPT_MODE, aes, GCMParameterSpec(128, data, 0, 12)) 
        }
        // Must match the associated data used in encrypt, or doFinal fails the tag check and
        // throws.
        cipher.updateAAD(key.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(data, 12, data.size - 12)
    }

    private companion object {
        const val Transformation = "AES/GCM/NoPadding"
        const val BackupAlias = "sms_archive_aes_v1"
        const val IdentityAlias = "sms_archive_identity_v1"
    }
}
