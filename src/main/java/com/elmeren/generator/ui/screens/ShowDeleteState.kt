/*
 * Factory that creates a fresh state flag, initially false, on each call.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowDeleteState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
