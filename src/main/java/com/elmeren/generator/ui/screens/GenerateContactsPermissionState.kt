/*
 * Singleton factory: each invoke builds a new Compose MutableState<Boolean> whose initial value is
 * false.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object GenerateContactsPermissionState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
