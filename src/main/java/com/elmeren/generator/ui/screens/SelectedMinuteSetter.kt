/*
 * Writes a minute picker's chosen value into the shared minute state that ApplyCustomCallTime
 * later reads.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SelectedMinuteSetter(
    private val selectedMinute: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        selectedMinute.intValue = value
    }
}

/**
 * Forwards the picked minute; seconds are zeroed later on confirm.
 */
private class SelectedMinuteCallbackSetter(
    private val setSelectedMinute: (Int) -> Unit
) : (Int) -> Unit {
    override fun invoke(m: Int) = setSelectedMinute(m)
}
