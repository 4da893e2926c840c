/*
 * Stores the done and total counts as a pair in the given progress state.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

private suspend fun updateProgress(done: Int, total: Int, progress: MutableState<Pair<Int, Int>?>) {
    progress.value = done to total
}
