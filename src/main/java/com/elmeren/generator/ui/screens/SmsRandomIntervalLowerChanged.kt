package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SmsRandomIntervalLowerChanged(
    private val lower: MutableIntState,
    private val upper: MutableIntState
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        // value is stored unchecked. Raising lower past upper drags upper along: 8 with upper 5
        // gives 8 and 8.
        lower.intValue = value
        // Keep the upper bound at least the lower bound
        upper.intValue = maxOf(upper.intValue, value)
    }
}
