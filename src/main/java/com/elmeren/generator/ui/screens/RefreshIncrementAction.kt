/*
 * Action that adds one to the shared refresh counter on each invoke.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState

private class RefreshIncrementAction(
    private val refresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        refresh.intValue = refresh.intValue + 1
    }
}
