/*
 * Private singleton whose invocation creates a fresh Compose String state with empty text.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object CallAudioRenameInputState : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")
}
