/*
 * Singleton factory: each invoke returns an independent Compose MutableState<Boolean> initially
 * false, not shared.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object OverlayPermissionDialogState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
