/*
 * Process-wide holder that hands out archive crypto per directory and keeps an optional imported
 * message list.
 */
package com.elmeren.generator.data

import java.io.File

internal object ArchiveRuntime {
    private val keys = WrappedArchiveKeys("sms_archive_wrapped_v2", "sms_archive_wrapper_v2")
    var imported: List<StoredSms>? = null

    fun crypto(directory: File): BackupCrypto = keys.crypto(directory)
}
