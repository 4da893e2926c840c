/*
 * A no-argument callback that hides the contact import sheet and then navigates to the
 * random_contact route.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class OpenRandomContactAction(
    private val navController: NavController,
    private val showContactImportSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showContactImportSheet.value = false
        navController.navigate("random_contact")
    }
}
