/*
 * Stores the picker's 1-based month in shared state, and ApplyCustomCallTime subtracts one for
 * Calendar.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SelectedMonthSetter(
    private val selectedMonth: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        selectedMonth.intValue = value
    }
}

/**
 * Stores the 1-based month; CustomTimeConfirmAction subtracts 1 for Calendar.
 */
private class SelectedMonthCallbackSetter(
    private val setSelectedMonth: (Int) -> Unit
) : (Int) -> Unit {
    override fun invoke(m: Int) = setSelectedMonth(m)
}
