/*
 * Makes bottom-tab switches pop back to the start tab while saving its state, reuse a copy already
 * on top, and restore the target's saved state.
 */
package com.elmeren.generator.ui

import androidx.navigation.NavOptionsBuilder
import com.elmeren.generator.ui.navigation.BottomNavItem

internal class BottomNavOptions(
        private val bottomItems: List<BottomNavItem>,
        private val startDestination: String,
) : (NavOptionsBuilder) -> Unit {
    override fun invoke(navOptions: NavOptionsBuilder) {
        // With no route matching startDestination this falls back to the first item; an empty item
        // list makes first() throw.
        navOptions.popUpTo(bottomItems.firstOrNull { it.route == startDestination }?.route ?:
                bottomItems.first().route, PopUpToSaveState)
        navOptions.launchSingleTop = true
        navOptions.restoreState = true
    }
}
