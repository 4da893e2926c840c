package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.Lambda

internal class DurationRangeMaxUpdater(
    private val durationPickerTabDelegate: MutableIntState,
    private val durationSecMaxDelegate: MutableIntState,
    private val durationSecMinDelegate: MutableIntState,
    private val durationMinMaxDelegate: MutableIntState,
    private val durationMinMinDelegate: MutableIntState,
    private val durationHourMaxDelegate: MutableIntState,
    private val durationHourMinDelegate: MutableIntState,
) : Lambda<Unit>(1), Function1<Int, Unit> {
    /**
     * Sets the active unit's maximum and lowers its minimum if needed, keeping min <= max. For
     * example, min 10 with new max 4 gives 4..4. Tabs above 1 mean hours.
     */
    override fun invoke(v: Int) {
        when (durationPickerTabDelegate.intValue) {
            0 -> { durationSecMaxDelegate.intValue = v; if (durationSecMinDelegate.intValue > v) durationSecMinDelegate.intValue = v }
            1 -> { durationMinMaxDelegate.intValue = v; if (durationMinMinDelegate.intValue > v) durationMinMinDelegate.intValue = v }
            else -> { durationHourMaxDelegate.intValue = v; if (durationHourMinDelegate.intValue > v) durationHourMinDelegate.intValue = v }
        }
    }
}
