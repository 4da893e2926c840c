package com.elmeren.generator.ui

import androidx.navigation.NavHostController

/**
 * Closes the personal-information inventory by popping the navigation back stack.
 */
class LegalInventoryPopBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
