package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Shows the single-interval picker, replacing whichever picker was shown.
 */
internal class SelectSingleIntervalGapAction(private val callGapPickerDelegate: MutableState<CallGapPicker?>) : () -> Unit {
    override fun invoke() { callGapPickerDelegate.value = CallGapPicker.SINGLE_INTERVAL }
}
