package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each call gives a new state holder starting false, meaning read not denied.
 */
private object ReadDeniedState : () -> androidx.compose.runtime.MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
