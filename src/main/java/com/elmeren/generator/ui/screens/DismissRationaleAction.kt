/*
 * Closes the default-SMS rationale dialog by clearing its shared visibility flag; meant to be
 * passed as a callback.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissRationaleAction(
    private val showDefaultSmsRationaleDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDefaultSmsRationaleDialog.value = false
    }
}
