/*
 * Opens the interval sheet by setting its shared visibility flag to true, as a callback.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowIntervalSheetAction(
    private val showIntervalSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showIntervalSheet.value = true
    }
}
