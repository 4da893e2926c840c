/*
 * Hides the custom duration sheet without the unit check or option change that confirming does.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class HideCustomDurationSheetAction(private val showCustomDurationSheetState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showCustomDurationSheetState.value = false }
}
