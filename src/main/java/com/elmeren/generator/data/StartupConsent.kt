/*
 * Records consent as a version string in an AtomicFile under noBackupFilesDir. Acceptance counts
 * only when the file holds exactly the current version, so changing that value makes older
 * receipts read as not accepted.
 */
package com.elmeren.generator.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException

/** Consent acceptance receipt kept in a file, separate from SharedPreferences. */
object StartupConsent {
    private const val version = "1"

    private fun receipt(context: Context) =
        AtomicFile(File(context.noBackupFilesDir, "startup_consent"))

    /**
     * A missing or unreadable file raises IOException, which is read as not accepted.
     */
    fun isAccepted(context: Context): Boolean = try {
        String(receipt(context).readFully(), Charsets.UTF_8) == version
    } catch (_: IOException) {
        false
    }

    fun accept(context: Context) {
        val storage = receipt(context)
        // If writing fails, failWrite discards the partial file and the error is rethrown.
        val output = storage.startWrite()
        try {
            output.write(version.toByteArray(Charsets.UTF_8))
            storage.finishWrite(output)
        } catch (e: IOException) {
            storage.failWrite(output); throw e
        }
        // Reads the file back so a save that did not persist surfaces as an IOException.
        if (!isAccepted(context)) throw IOException("Consent record could not be saved")
    }
}
