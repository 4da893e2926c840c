package com.elmeren.generator.ui.screens

/**
 * Forwards the picked year unchanged; no range check happens here.
 */
private class SelectedYearSetter(
    private val setSelectedYear: (Int) -> Unit
) : (Int) -> Unit {
    override fun invoke(y: Int) = setSelectedYear(y)
}
