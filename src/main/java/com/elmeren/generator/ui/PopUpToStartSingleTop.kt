/*
 * Navigation options that pop the back stack up to the graph root and launch the target
 * single-top.
 */
package com.elmeren.generator.ui

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

internal class PopUpToStartSingleTop(private val navController: NavHostController) :
        (NavOptionsBuilder) -> Unit {
    override fun invoke(navOptions: NavOptionsBuilder) {
        navOptions.popUpTo(navController.graph.id)
        navOptions.launchSingleTop = true
    }
}
