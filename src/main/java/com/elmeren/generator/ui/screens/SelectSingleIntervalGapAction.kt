/*
 * Opens the single interval gap picker by making SINGLE_INTERVAL the active CallGapPicker value.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectSingleIntervalGapAction(private val callGapPickerState: MutableState<CallGapPicker?>) : () -> Unit {
    override fun invoke() { callGapPickerState.value = CallGapPicker.SINGLE_INTERVAL }
}
