/*
 * Provides a cached BackupCrypto built from 64 random bytes, split into a 32-byte AES key and a
 * 32-byte HmacSHA256 key. The bytes are kept in an AtomicFile, encrypted with AES-GCM under a
 * keystore key from BackupKeys. They are created on first use when the file is absent and
 * decrypted on later loads.
 */
package com.elmeren.generator.data

import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class WrappedArchiveKeys(private val fileName: String, private val alias: String) {
    /**
     * Cached after the first load, and crypto is synchronized, so two callers cannot both create
     * the file.
     */
    private var keys: Pair<SecretKey, SecretKey>? = null

    @Synchronized
    fun crypto(directory: File): BackupCrypto = keys.let {
        it ?: loadOrCreate(directory).also { created -> keys = created }
    }.let { BackupCrypto(it.first, it.second) }

    private fun loadOrCreate(directory: File): Pair<SecretKey, SecretKey> {
        val file = AtomicFile(File(directory, fileName))
        val wrapKey = BackupKeys.get(alias, KeyProperties.KEY_ALGORITHM_AES, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val combined = try {
            val stored = file.readFully()
            // The stored layout is a 12-byte IV, 64 ciphertext bytes and a 16-byte GCM tag: 12 +
            // 64 + 16 = 92.
            require(stored.size == 92) { "无效的短信档案密钥文件" }
            cipher.init(
                Cipher.DECRYPT_MODE,
                wrapKey,
                GCMParameterSpec(128, stored, 0, 12),
            )
            cipher.doFinal(stored, 12, stored.size - 12)
        } catch (_: FileNotFoundException) {
            ByteArray(64).also { SecureRandom().nextBytes(it) }.also { generated ->
                cipher.init(Cipher.ENCRYPT_MODE, wrapKey)
                val stream = file.startWrite()
                try {
                    // The IV is written ahead of the ciphertext, so the read path takes it from
                    // the first 12 bytes.
                    stream.write(cipher.iv + cipher.doFinal(generated))
                    file.finishWrite(stream)
                } catch (error: Exception) {
                    file.failWrite(stream)
                    throw error
                }
            }
        }
        return try {
            SecretKeySpec(combined, 0, 32, "AES") to
                SecretKeySpec(combined, 32, 32, "HmacSHA256")
        } finally {
            // SecretKeySpec copies the bytes, so the raw material can be wiped once both keys are
            // built.
            combined.fill(0)
        }
    }
}
