/*
 * A callable that closes the restore confirmation by setting its flag to false.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

private class DismissRestoreConfirm(val restoreConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { restoreConfirm.value = false }
}
