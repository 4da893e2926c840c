package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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
