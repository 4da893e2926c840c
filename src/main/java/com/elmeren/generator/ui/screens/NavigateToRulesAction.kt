package com.elmeren.generator.ui.screens

/** Opens the SMS generation rules screen. */
internal class NavigateToRulesAction(
    private val navController: androidx.navigation.NavController,
) : () -> Unit {
    override fun invoke() {
        // The route must match one registered in the nav graph; navigate throws
        // IllegalArgumentException for an unknown route.
        navController.navigate("sms_generation_rules", SingleTopNavOptions)
    }
}
