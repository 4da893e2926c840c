/*
 * Sets the lower bound of the duration range for the current unit tab (0 seconds, 1 minutes, else
 * hours), and raises that unit's upper bound when needed so max never falls below min.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class DurationRangeMinUpdater(
    private val durationPickerTab: MutableIntState,
    private val durationSecMin: MutableIntState,
    private val durationSecMax: MutableIntState,
    private val durationMinMin: MutableIntState,
    private val durationMinMax: MutableIntState,
    private val durationHourMin: MutableIntState,
    private val durationHourMax: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(v: Int) {
        when (durationPickerTab.intValue) {
            // For example, with max 20 and a new min of 45, both become 45.
            0 -> { durationSecMin.intValue = v; if (durationSecMax.intValue < v) durationSecMax.intValue = v }
            1 -> { durationMinMin.intValue = v; if (durationMinMax.intValue < v) durationMinMax.intValue = v }
            else -> { durationHourMin.intValue = v; if (durationHourMax.intValue < v) durationHourMax.intValue = v }
        }
    }
}
