package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 联系人「恢复」（restore）的进度回调 sink，转交给 [reportProgress]。
 */
class RestoreProgressReporter(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val progress: MutableState<Pair<Int, Int>?>,
) : (Int, Int) -> Unit {
    override fun invoke(done: Int, total: Int) {
        // Same forwarding as the import reporter; only the restore call uses this sink.
        reportProgress(scope, busy, progress, done, total)
    }
}

internal class SmsRestoreProgressReporter(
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
