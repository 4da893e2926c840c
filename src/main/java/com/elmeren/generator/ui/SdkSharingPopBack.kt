/*
 * Closes the SDK sharing list by popping the top navigation back stack entry.
 */
package com.elmeren.generator.ui

import androidx.navigation.NavHostController

class SdkSharingPopBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
