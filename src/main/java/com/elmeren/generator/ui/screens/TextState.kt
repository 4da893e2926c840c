/*
 * Each call returns a new Compose String state that starts as an empty string.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TextState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
