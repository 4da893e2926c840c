/*
 * Dismiss handler that only sets the shared delete prompt flag to false.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class HideDeleteAction(
    private val showDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDelete.value = false
    }
}
