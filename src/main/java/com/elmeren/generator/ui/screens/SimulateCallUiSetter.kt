/*
 * Stores the selected simulate-call-UI index into its state holder, with no range check.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SimulateCallUiSetter(
    private val simulateCallUiState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        simulateCallUiState.intValue = index
    }
}
