/*
 * Writes a day picker's chosen value into the shared day state that ApplyCustomCallTime later
 * reads.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SelectedDaySetter(
    private val selectedDay: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        selectedDay.intValue = value
    }
}

/**
 * The day is not checked here; a lenient Calendar rolls overflow forward.
 */
private class SelectedDayCallbackSetter(
    private val setSelectedDay: (Int) -> Unit
) : (Int) -> Unit {
    override fun invoke(d: Int) = setSelectedDay(d)
}
