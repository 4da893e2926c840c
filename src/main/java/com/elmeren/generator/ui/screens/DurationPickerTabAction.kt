package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class DurationPickerTabAction(
    private val idx: Int,
    private val durationUseSecDelegate: MutableState<Boolean>,
    private val durationUseMinDelegate: MutableState<Boolean>,
    private val durationUseHourDelegate: MutableState<Boolean>,
    private val durationPickerTabDelegate: MutableIntState,
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * A tap toggles that unit on or off and also makes it the active tab. Any index above 1 means
     * hours.
     */
    override fun invoke() {
        when (idx) {
            0 -> durationUseSecDelegate.value = !durationUseSecDelegate.value
            1 -> durationUseMinDelegate.value = !durationUseMinDelegate.value
            else -> durationUseHourDelegate.value = !durationUseHourDelegate.value
        }
        durationPickerTabDelegate.intValue = idx
    }
}
