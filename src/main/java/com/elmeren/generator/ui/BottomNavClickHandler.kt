/*
 * Navigates to a tapped bottom-bar item's route, building a fresh BottomNavOptions from the same
 * item list and start destination on every click.
 */
package com.elmeren.generator.ui

import androidx.navigation.NavHostController
import com.elmeren.generator.ui.navigation.BottomNavItem

internal class BottomNavClickHandler(
        private val navController: NavHostController,
        private val bottomItems: List<BottomNavItem>,
        private val startDestination: String,
) : (BottomNavItem) -> Unit {
    override fun invoke(item: BottomNavItem) {
        navController.navigate(item.route) { BottomNavOptions(bottomItems, startDestination)(this) }
    }
}
