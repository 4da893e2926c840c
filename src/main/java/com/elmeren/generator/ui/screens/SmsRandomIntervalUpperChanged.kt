package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SmsRandomIntervalUpperChanged(
    private val upper: MutableIntState,
    private val lower: MutableIntState
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        // Dropping upper below lower drags lower along: 3 with lower 5 gives 3 and 3.
        upper.intValue = value
        // Keep the lower bound at most the upper bound
        lower.intValue = minOf(lower.intValue, value)
    }
}
