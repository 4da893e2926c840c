package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.Lambda

internal class DurationRangeMinUpdater(
    private val durationPickerTabDelegate: MutableIntState,
    private val durationSecMinDelegate: MutableIntState,
    private val durationSecMaxDelegate: MutableIntState,
    private val durationMinMinDelegate: MutableIntState,
    private val durationMinMaxDelegate: MutableIntState,
    private val durationHourMinDelegate: MutableIntState,
    private val durationHourMaxDelegate: MutableIntState,
) : Lambda<Unit>(1), Function1<Int, Unit> {
    /**
     * Sets the active unit's minimum and raises its maximum if needed, keeping min <= max. For
     * example, max 5 with new min 8 gives 8..8. Tabs above 1 mean hours.
     */
    override fun invoke(v: Int) {
        when (durationPickerTabDelegate.intValue) {
            0 -> { durationSecMinDelegate.intValue = v; if (durationSecMaxDelegate.intValue < v) durationSecMaxDelegate.intValue = v }
            1 -> { durationMinMinDelegate.intValue = v; if (durationMinMaxDelegate.intValue < v) durationMinMaxDelegate.intValue = v }
            else -> { durationHourMinDelegate.intValue = v; if (durationHourMaxDelegate.intValue < v) durationHourMaxDelegate.intValue = v }
        }
    }
}
