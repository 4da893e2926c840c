package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Shows the single-interval picker, replacing whichever picker was shown.
 */
internal class SelectSingleIntervalGapAction(private val callGapPickerDelegate: MutableState<CallGapPicker?>) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() { callGapPickerDelegate.value = CallGapPicker.SINGLE_INTERVAL }
}
