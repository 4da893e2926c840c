/*
 * A factory that returns a fresh Compose boolean state starting at false. Each call creates a
 * separate holder.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object PermissionForSettingsState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
