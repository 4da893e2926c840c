/*
 * Sets the upper bound of the duration range for the current unit tab (0 seconds, 1 minutes, else
 * hours), and pulls that unit's lower bound down when needed so min never exceeds max.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class DurationRangeMaxUpdater(
    private val durationPickerTab: MutableIntState,
    private val durationSecMax: MutableIntState,
    private val durationSecMin: MutableIntState,
    private val durationMinMax: MutableIntState,
    private val durationMinMin: MutableIntState,
    private val durationHourMax: MutableIntState,
    private val durationHourMin: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(v: Int) {
        when (durationPickerTab.intValue) {
            // For example, with min 40 and a new max of 30, both become 30.
            0 -> { durationSecMax.intValue = v; if (durationSecMin.intValue > v) durationSecMin.intValue = v }
            1 -> { durationMinMax.intValue = v; if (durationMinMin.intValue > v) durationMinMin.intValue = v }
            else -> { durationHourMax.intValue = v; if (durationHourMin.intValue > v) durationHourMin.intValue = v }
        }
    }
}
