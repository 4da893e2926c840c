/*
 * Creates a fresh Compose agreement flag that starts false, so agreement must be given explicitly.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AgreedStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
