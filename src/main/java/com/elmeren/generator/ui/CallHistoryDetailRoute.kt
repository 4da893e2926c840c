/*
 * Navigation destination that shows the call history screen's detail page for the id read from the
 * back stack entry.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.screens.CallHistoryPage
import com.elmeren.generator.ui.screens.CallHistoryScreen

class CallHistoryDetailRoute(
    private val navController: NavHostController
) {
    /**
     * When the entry has no arguments bundle, the id passed on is null rather than a number.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // "call_history_detail/{id}": the id of one call of the number to show.
        CallHistoryScreen(navController, CallHistoryPage.DETAIL, entry.arguments?.getLong("id"))
    }
}
