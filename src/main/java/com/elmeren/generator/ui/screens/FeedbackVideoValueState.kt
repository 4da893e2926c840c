/*
 * Acts as a factory for Compose state holding a nullable string, initially null.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal object FeedbackVideoValueState : () -> MutableState<String?> {
    /**
     * Each call makes a new state, so separate callers never share one.
     */
    override fun invoke(): MutableState<String?> = androidx.compose.runtime.mutableStateOf<String?>(null)
}
