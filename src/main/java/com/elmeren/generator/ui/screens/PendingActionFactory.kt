/*
 * Creates a new Compose state holding a nullable RecordingAction, starting at null.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object PendingActionFactory : () -> MutableState<RecordingAction?> {
    override fun invoke(): MutableState<RecordingAction?> = mutableStateOf(null)
}
