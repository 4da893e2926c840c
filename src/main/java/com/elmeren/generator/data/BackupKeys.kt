/*
 * Fetches a secret key from the Android keystore by alias, creating it on first use. AES keys are
 * made for 256-bit GCM without padding; any other algorithm gets a 256-bit key with SHA-256
 * digest.
 */
package com.elmeren.generator.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal object BackupKeys {
    /**
     * Serializes callers so two first-time requests for one alias cannot both generate a key.
     */
    @Synchronized
    fun get(alias: String, algorithm: String, purposes: Int): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(alias, purposes).apply {
            if (algorithm == KeyProperties.KEY_ALGORITHM_AES) {
                setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            } else setKeySize(256).setDigests(KeyProperties.DIGEST_SHA256)
        }.build()
        return KeyGenerator.getInstance(algorithm, "AndroidKeyStore").run {
            init(spec)
            generateKey()
        }
    }
}
