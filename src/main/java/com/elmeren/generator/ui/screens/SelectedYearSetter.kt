/*
 * Writes a year picker's chosen value into the shared year state that ApplyCustomCallTime later
 * reads.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SelectedYearSetter(
    private val selectedYear: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        selectedYear.intValue = value
    }
}

/**
 * Forwards the picked year unchanged; no range check happens here.
 */
private class SelectedYearCallbackSetter(
    private val setSelectedYear: (Int) -> Unit
) : (Int) -> Unit {
    override fun invoke(y: Int) = setSelectedYear(y)
}
