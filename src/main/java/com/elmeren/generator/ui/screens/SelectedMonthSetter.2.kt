package com.elmeren.generator.ui.screens

/**
 * Stores the 1-based month; CustomTimeConfirmAction subtracts 1 for Calendar.
 */
private class SelectedMonthSetter(
    private val setSelectedMonth: (Int) -> Unit
) : (Int) -> Unit {
    override fun invoke(m: Int) = setSelectedMonth(m)
}
