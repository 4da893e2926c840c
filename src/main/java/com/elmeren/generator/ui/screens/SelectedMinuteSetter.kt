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
