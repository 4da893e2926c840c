package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BatchGapChangeHandler(
    private val callGapPicker: MutableState<CallGapPicker?>,
    private val batchGap: MutableIntState,
) : (Int) -> Unit {
    /**
     * Options other than 3 are stored as the gap. Option 3 leaves the stored gap unchanged.
     */
    override fun invoke(opt: Int) {
        // Option 3 opens the batch interval picker instead of selecting a preset gap
        if (opt == 3) callGapPicker.value = CallGapPicker.BATCH_INTERVAL
        else batchGap.intValue = opt
    }
}
