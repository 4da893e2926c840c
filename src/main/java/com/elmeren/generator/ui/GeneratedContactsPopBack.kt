package com.elmeren.generator.ui

import androidx.navigation.NavHostController

/**
 * Closes the generated-contacts screen by popping the top back stack entry.
 */
class GeneratedContactsPopBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
