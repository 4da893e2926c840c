/*
 * Progress callback for contact import. Each (done, total) call is forwarded unchanged to
 * reportProgress with the shared scope, busy and progress state.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 联系人「导入」（import_）的进度回调 sink，转交给 [reportProgress]。
 */
class ImportProgressReporter(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val progress: MutableState<Pair<Int, Int>?>,
) : (Int, Int) -> Unit {
    override fun invoke(done: Int, total: Int) {
        reportProgress(scope, busy, progress, done, total)
    }
}
