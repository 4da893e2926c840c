/*
 * A no-argument callback that clears the contact import sheet flag and then navigates to the
 * paste_import route.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class OpenPasteImportAction(
    private val navController: NavController,
    private val showContactImportSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showContactImportSheet.value = false
        navController.navigate("paste_import")
    }
}
