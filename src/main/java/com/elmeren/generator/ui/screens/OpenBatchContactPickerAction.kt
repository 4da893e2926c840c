/*
 * A no-argument callback that first clears the contact import sheet flag, so the sheet is
 * dismissed, and then navigates to batch_contact_picker.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class OpenBatchContactPickerAction(
    private val navController: NavController,
    private val showContactImportSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showContactImportSheet.value = false
        navController.navigate("batch_contact_picker")
    }
}
