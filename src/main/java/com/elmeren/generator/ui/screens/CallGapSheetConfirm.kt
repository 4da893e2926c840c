/*
 * When invoked, reads unit, lower and upper from their holders at that moment and passes them to
 * onConfirm in that order.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CallGapSheetConfirm(
    private val onConfirm: (CallGapUnit, Int, Int) -> Unit,
    private val unitState: MutableState<CallGapUnit>,
    private val lowerState: MutableIntState,
    private val upperState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        onConfirm(unitState.value, lowerState.intValue, upperState.intValue)
    }
}
