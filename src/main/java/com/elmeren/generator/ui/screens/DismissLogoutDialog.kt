/*
 * Callable that closes the logout dialog by setting its shared Compose flag to false.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissLogoutDialog(
    private val showLogoutDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false
    }
}
