/*
 * Turns the five picker fields into an epoch-millisecond timestamp and commits it as the custom
 * call time. It reads the year, month, day, hour and minute states that the Selected*Setter
 * callbacks fill, stores the result, switches the time option to custom, and finally closes the
 * sheet.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import java.util.Calendar

internal class ApplyCustomCallTime(
    private val selectedYear: MutableIntState,
    private val selectedMonth: MutableIntState,
    private val selectedDay: MutableIntState,
    private val selectedHour: MutableIntState,
    private val selectedMinute: MutableIntState,
    private val customCallTimeMs: MutableLongState,
    private val callTimeOption: MutableIntState,
    private val showCustomTimeSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The calendar starts from the current instant in the device's default time zone, and
        // every field is then overwritten, so for hour 14 and minute 7 the result is exactly
        // 14:07:00.000 local time.
        val customTime = Calendar.getInstance().apply {
            set(Calendar.YEAR, selectedYear.intValue)
            // The picker's month is 1-based, Calendar's is 0-based.
            set(Calendar.MONTH, selectedMonth.intValue - 1)
            set(Calendar.DAY_OF_MONTH, selectedDay.intValue)
            set(Calendar.HOUR_OF_DAY, selectedHour.intValue)
            set(Calendar.MINUTE, selectedMinute.intValue)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        // The timestamp is written before the option switches to 3, so the custom option never
        // points at a stale value.
        customCallTimeMs.longValue = customTime
        // Option 3 is the custom call time.
        callTimeOption.intValue = 3
        showCustomTimeSheet.value = false
    }
}
