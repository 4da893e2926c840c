/*
 * Writes an hour picker's chosen value into the shared hour state that ApplyCustomCallTime later
 * reads.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SelectedHourSetter(
    private val selectedHour: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        selectedHour.intValue = value
    }
}

/**
 * Used as HOUR_OF_DAY on confirm, so the value reads as 0–23.
 */
private class SelectedHourCallbackSetter(
    private val setSelectedHour: (Int) -> Unit
) : (Int) -> Unit {
    override fun invoke(h: Int) = setSelectedHour(h)
}
