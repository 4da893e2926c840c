package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Stores the option before opening the sheet, so option 3 stays selected even if the sheet is
 * later dismissed.
 */
internal class DurationOptionChangeHandler(
    private val durationOptionDelegate: MutableIntState,
    private val showCustomDurationSheetDelegate: MutableState<Boolean>,
) : Lambda<Unit>(1), Function1<Int, Unit> {
    override fun invoke(opt: Int) {
        durationOptionDelegate.intValue = opt
        // Option 3 is the custom duration, which opens its own sheet
        if (opt == 3) showCustomDurationSheetDelegate.value = true
    }
}
