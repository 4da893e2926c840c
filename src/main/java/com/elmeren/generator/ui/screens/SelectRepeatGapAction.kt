/*
 * Opens the repeat gap picker by making REPEAT the active CallGapPicker value.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectRepeatGapAction(private val callGapPickerState: MutableState<CallGapPicker?>) : () -> Unit {
    override fun invoke() { callGapPickerState.value = CallGapPicker.REPEAT }
}
