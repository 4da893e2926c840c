/*
 * Wraps the confirm action as a no-argument function that forwards the selected unit and both
 * bounds to onConfirm.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// ─── Composant: Sélecteur d'intervalle aléatoire ─────────────────────────────

internal class SmsRandomIntervalConfirmed(
    private val onConfirm: (SmsIntervalUnit, Int, Int) -> Unit,
    private val selectedUnit: MutableState<SmsIntervalUnit>,
    private val lower: MutableIntState,
    private val upper: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Reads the state when invoked, so any edits made after this object was built are still
        // sent.
        onConfirm(selectedUnit.value, lower.intValue, upper.intValue)
    }
}
