/*
 * Hides the batch-sources panel, then navigates to the stored route with SingleTopNavOptions as
 * the options builder.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class NavigateToRouteAction(
    private val navController: NavController,
    private val route: String,
    private val showBatchSources: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The panel flag is cleared on every call, before navigation starts.
        showBatchSources.value = false
        navController.navigate(route = route, builder = SingleTopNavOptions)
    }
}
