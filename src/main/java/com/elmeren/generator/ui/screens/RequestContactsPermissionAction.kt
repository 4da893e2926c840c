/*
 * Dismisses the contacts permission prompt and asks the system for both read and write contacts
 * permissions at once. The per-permission grant map goes to the launcher's result callback.
 */
package com.elmeren.generator.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class RequestContactsPermissionAction(
    private val writeContactsPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val showGenerateContactsPermissionState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showGenerateContactsPermissionState.value = false
        writeContactsPermissionLauncher.launch(arrayOf(
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS,
        ))
    }
}
