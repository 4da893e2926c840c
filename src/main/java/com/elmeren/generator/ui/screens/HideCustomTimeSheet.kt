/*
 * Dismisses the custom time sheet by setting its shared visibility flag to false.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class HideCustomTimeSheet(
    private val showCustomTimeSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCustomTimeSheet.value = false
    }
}
