/*
 * Private singleton whose invocation creates a fresh Compose Boolean state starting false.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object CallAudioRenameDialogState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
