/*
 * Closes the generate-contacts permission prompt by setting its shared visibility flag to false
 * whenever the callback runs.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class HideGenerateContactsPermission(
    private val showGenerateContactsPermission: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showGenerateContactsPermission.value = false
    }
}
