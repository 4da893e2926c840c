package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class BatchGapChangeHandler(
    private val callGapPickerDelegate: MutableState<CallGapPicker?>,
    private val batchGapDelegate: MutableIntState,
) : Lambda<Unit>(1), Function1<Int, Unit> {
    /**
     * Options other than 3 are stored as the gap. Option 3 leaves the stored gap unchanged.
     */
    override fun invoke(opt: Int) {
        // Option 3 opens the batch interval picker instead of selecting a preset gap
        if (opt == 3) callGapPickerDelegate.value = CallGapPicker.BATCH_INTERVAL
        else batchGapDelegate.intValue = opt
    }
}
