package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Stores the option before opening the sheet, so option 3 stays selected even if the sheet is
 * later dismissed.
 */
internal class DurationOptionChangeHandler(
    private val durationOption: MutableIntState,
    private val showCustomDurationSheet: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(opt: Int) {
        durationOption.intValue = opt
        // Option 3 is the custom duration, which opens its own sheet
        if (opt == 3) showCustomDurationSheet.value = true
    }
}
