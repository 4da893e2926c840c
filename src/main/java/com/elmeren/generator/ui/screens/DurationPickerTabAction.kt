/*
 * Toggles a duration unit and selects its tab: idx 0 flips seconds, 1 flips minutes, and any other
 * value flips hours.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DurationPickerTabAction(
    private val idx: Int,
    private val durationUseSec: MutableState<Boolean>,
    private val durationUseMin: MutableState<Boolean>,
    private val durationUseHour: MutableState<Boolean>,
    private val durationPickerTab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        when (idx) {
            0 -> durationUseSec.value = !durationUseSec.value
            1 -> durationUseMin.value = !durationUseMin.value
            else -> durationUseHour.value = !durationUseHour.value
        }
        // The tab moves to idx even when that tap has just unticked its unit.
        durationPickerTab.intValue = idx
    }
}
