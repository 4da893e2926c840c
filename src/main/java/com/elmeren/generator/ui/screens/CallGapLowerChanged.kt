package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class CallGapLowerChanged(
    private val lowerState: MutableIntState,
    private val upperState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        // For example, setting lower to 8 while upper is 5 raises upper to 8.
        lowerState.intValue = value
        // Raise the upper bound so it never falls below the lower bound
        upperState.intValue = maxOf(upperState.intValue, value)
    }
}
