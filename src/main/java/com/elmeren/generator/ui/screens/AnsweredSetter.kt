/*
 * Stores the chosen index into the answered state holder, with no range check.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

internal class AnsweredSetter(
    private val answeredState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        answeredState.intValue = index
    }
}
