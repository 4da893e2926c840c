/*
 * Wraps one blocking store import and builds its progress reporter from the shared scope and
 * progress state.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.SmsBackupStore
import com.elmeren.generator.data.SmsImportResult
import kotlinx.coroutines.CoroutineScope

/**
 * The progress state is the same one SmsImportJob resets to null once the import ends.
 */
internal class SmsImportTask(
    private val store: SmsBackupStore,
    private val scope: CoroutineScope,
    private val progress: MutableState<Pair<Int, Int>?>,
) {
    /**
     * SmsImportJob runs this on Dispatchers.IO; store reports progress through SmsImportProgressReporter.
     */
    fun run(): SmsImportResult = store.import(SmsImportProgressReporter(scope, progress))
}
