/*
 * Writes the selected remind-incoming index into its state holder, with no range check.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class RemindIncomingSetter(
    private val remindIncomingState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        remindIncomingState.intValue = index
    }
}
