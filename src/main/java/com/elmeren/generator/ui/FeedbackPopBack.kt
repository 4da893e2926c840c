/*
 * Closes the feedback screen by popping the top navigation back stack entry.
 */
package com.elmeren.generator.ui

import androidx.navigation.NavHostController

class FeedbackPopBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
