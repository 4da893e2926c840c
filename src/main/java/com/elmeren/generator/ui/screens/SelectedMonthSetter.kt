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
