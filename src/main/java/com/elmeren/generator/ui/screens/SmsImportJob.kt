/*
 * Runs one SMS import and writes its outcome into Compose state. The blocking import runs on
 * Dispatchers.IO. On success the result goes to imported. Any Exception is handed with readDenied
 * and error to applySmsReadError.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.SmsBackupStore
import com.elmeren.generator.data.SmsImportResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SmsImportJob(
    private val store: SmsBackupStore,
    private val scope: CoroutineScope,
    private val progress: MutableState<Pair<Int, Int>?>,
    private val imported: MutableState<SmsImportResult?>,
    private val readDenied: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // withContext suspends until the import returns, then resumes on the caller's
            // dispatcher before the state writes below.
            val result = withContext(Dispatchers.IO) {
                SmsImportTask(store, scope, progress).run()
            }
            setImported(imported, result)
        } catch (exception: Exception) {
            applySmsReadError(readDenied, error, exception)
        } finally {
            // Runs after success or failure alike, so busy is cleared and progress is reset to
            // null either way.
            setBusy(busy, false)
            setProgress(progress, null)
        }
    }
}
