/*
 * Opens the SIM explanation by setting its shared visibility flag to true, as a callback.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowSimExplanationAction(
    private val showSimExplanation: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSimExplanation.value = true
    }
}
