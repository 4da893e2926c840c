/*
 * Stores the selected call-type index into its state holder, with no range check.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class CallTypeSetter(
    private val callTypeState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        callTypeState.intValue = index
    }
}
