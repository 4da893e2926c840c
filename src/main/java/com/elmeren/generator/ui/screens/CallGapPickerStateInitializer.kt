/*
 * Creates a new observable state holder on each invocation, with its CallGapPicker value starting
 * as null.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CallGapPickerStateInitializer : () -> MutableState<CallGapPicker?> {
    override fun invoke(): MutableState<CallGapPicker?> = mutableStateOf<CallGapPicker?>(null)
}
