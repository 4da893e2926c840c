/*
 * When invoked, this callback hides the receipt by setting its shared flag to false.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class HideReceiptAction(private val showReceipt: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showReceipt.value = false }
}
