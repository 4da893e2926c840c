/*
 * Factory that returns a new state flag set to false on each call.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ReadDeniedState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
