package com.elmeren.generator.ui.screens

import androidx.navigation.NavController

internal class NavigateToRulesAction(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        // The route must match a registered destination, or navigate throws.
        navController.navigate(route = "sms_generation_rules", builder = SingleTopOptions)
    }
}
