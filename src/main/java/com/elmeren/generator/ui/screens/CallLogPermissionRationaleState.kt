/*
 * Singleton factory: each invoke returns a new Compose MutableState<Boolean> starting at false.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object CallLogPermissionRationaleState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
