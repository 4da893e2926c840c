/*
 * Composes the generated-contacts screen as a navigation destination, with back handled by popping
 * the navigation stack.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.screens.GeneratedContactsScreen

class GeneratedContactsRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Only a back callback is passed, so the screen never gets the controller itself.
        GeneratedContactsScreen(
            onBack = GeneratedContactsPopBack(navController)
        )
    }
}
