/*
 * Navigation destination that shows the call history screen's summary page with the shared
 * navigation controller.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.screens.CallHistoryPage
import com.elmeren.generator.ui.screens.CallHistoryScreen

class CallHistorySummaryRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No id is passed here; only the detail route reads one from its entry.
        CallHistoryScreen(navController, CallHistoryPage.SUMMARY)
    }
}
