/*
 * Adapts setSmsDirection into an (Int) -> Unit callback that passes each given value with one
 * state holder.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

/** Sets the SMS direction. */
internal class SetSmsDirectionAction(
    private val smsDirectionState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        setSmsDirection(smsDirectionState, value)
    }
}
