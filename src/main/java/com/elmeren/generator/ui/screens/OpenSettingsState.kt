/*
 * Factory that creates a fresh state flag, starting at false, on each invocation.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object OpenSettingsState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
