/*
 * Private callback that pops the top destination off the given NavController's back stack.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.NavController

private class PopBackAction(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
