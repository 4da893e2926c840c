package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RestoreProgressReporter(
    private val scope: CoroutineScope,
    private val progress: MutableState<Pair<Int, Int>>
) : (Int, Int) -> Unit {
    // Progress arrives from the restore worker; the state update is posted back onto the screen's scope.
    override fun invoke(done: Int, total: Int) {
        // Each report builds its own SetRestoreProgress, so every launched update carries the done
        // and total values it was called with.
        scope.launch { SetRestoreProgress(done, total, progress).invoke() }
    }
}
