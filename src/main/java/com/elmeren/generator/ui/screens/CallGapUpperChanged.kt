package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class CallGapUpperChanged(
    private val upperState: MutableIntState,
    private val lowerState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        // For example, setting upper to 3 while lower is 7 drops lower to 3.
        upperState.intValue = value
        // Lower the lower bound so it never exceeds the upper bound
        lowerState.intValue = minOf(lowerState.intValue, value)
    }
}
