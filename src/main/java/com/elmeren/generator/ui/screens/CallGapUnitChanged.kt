/*
 * Switches the unit to CallGapUnit.entries[index] and clamps both bounds to its limit: with a
 * limit of 60, lower 90 and upper 120 both become 60.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CallGapUnitChanged(
    private val unitState: MutableState<CallGapUnit>,
    private val lowerState: MutableIntState,
    private val upperState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // index must be a valid position in entries, or this throws.
        unitState.value = CallGapUnit.entries[index]
        // Keep both bounds within the newly selected unit's limit
        lowerState.intValue = lowerState.intValue.coerceAtMost(unitState.value.limit)
        upperState.intValue = upperState.intValue.coerceAtMost(unitState.value.limit)
    }
}
