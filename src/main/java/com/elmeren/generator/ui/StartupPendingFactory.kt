/*
 * Supplies a fresh Compose state holder that starts at true on every call.
 */
package com.elmeren.generator.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object StartupPendingFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(true)
    }
}
