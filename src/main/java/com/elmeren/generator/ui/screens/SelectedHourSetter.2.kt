package com.elmeren.generator.ui.screens

/**
 * Used as HOUR_OF_DAY on confirm, so the value reads as 0–23.
 */
private class SelectedHourSetter(
    private val setSelectedHour: (Int) -> Unit
) : (Int) -> Unit {
    override fun invoke(h: Int) = setSelectedHour(h)
}
