/*
 * Writes a new lower call-gap value without touching the upper bound, unlike CallGapLowerChanged.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class CallGapLowerSetter(
    private val lowerState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        lowerState.intValue = index
    }
}
