/*
 * Each call returns a new Compose state for the selected plan id, preset to the "lifetime" plan.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedPlanIdState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("lifetime")
    }
}
