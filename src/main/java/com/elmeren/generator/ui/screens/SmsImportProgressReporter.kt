/*
 * Progress callback that forwards each done/total pair to updateSmsProgress inside the given
 * scope.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SmsImportProgressReporter(
    private val scope: CoroutineScope,
    private val progress: MutableState<Pair<Int, Int>?>,
) : (Int, Int) -> Unit {
    override fun invoke(done: Int, total: Int) {
        // Each call starts its own coroutine, so the reporter never waits.
        scope.launch { updateSmsProgress(done, total, progress) }
    }
}
