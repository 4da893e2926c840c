/*
 * Handles a unit pick by index by storing the chosen unit in shared state, then lowering either
 * bound that exceeds the unit's maxValue.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.enums.EnumEntries

internal class SmsRandomIntervalUnitSelected(
    private val units: EnumEntries<SmsIntervalUnit>,
    private val selectedUnit: MutableState<SmsIntervalUnit>,
    private val lower: MutableIntState,
    private val upper: MutableIntState
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // index must lie within units, or the lookup throws.
        selectedUnit.value = units[index]
        // Clamp both bounds to the new unit's maximum
        lower.intValue = lower.intValue.coerceAtMost(selectedUnit.value.maxValue)
        // For example, with upper at 90 and maxValue at 60, upper becomes 60, while bounds already
        // in range stay unchanged.
        upper.intValue = upper.intValue.coerceAtMost(selectedUnit.value.maxValue)
    }
}
