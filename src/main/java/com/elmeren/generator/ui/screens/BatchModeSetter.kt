/*
 * Writes the selected batch-mode index straight into its state holder, with no range check.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class BatchModeSetter(
    private val batchModeState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        batchModeState.intValue = index
    }
}
