/*
 * Holds a done and total count, and when invoked writes them together as one progress pair.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class SetRestoreProgress(
    private val done: Int,
    private val total: Int,
    private val progress: MutableState<Pair<Int, Int>>
) {
    operator fun invoke() {
        progress.value = done to total
    }
}
