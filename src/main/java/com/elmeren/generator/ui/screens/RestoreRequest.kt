/*
 * Binds one backup id, store and progress state so the restore can be started later by a single
 * suspend call.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.SmsBackupStore
import com.elmeren.generator.data.SmsRestoreResult
import kotlinx.coroutines.CoroutineScope

internal class RestoreRequest(
    private val store: SmsBackupStore,
    private val id: Long,
    private val scope: CoroutineScope,
    private val progress: MutableState<Pair<Int, Int>>
) {
    /**
     * The reporter gets the same scope and progress state, so restore progress shows up in that
     * shared pair.
     */
    suspend operator fun invoke(): SmsRestoreResult = store.restore(id, SmsRestoreProgressReporter(scope, progress))
}
