package com.elmeren.generator.ui.screens

/**
 * The day is not checked here; a lenient Calendar rolls overflow forward.
 */
private class SelectedDaySetter(
    private val setSelectedDay: (Int) -> Unit
) : (Int) -> Unit {
    override fun invoke(d: Int) = setSelectedDay(d)
}
