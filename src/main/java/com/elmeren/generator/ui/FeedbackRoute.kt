/*
 * Composes the feedback screen for its destination. It passes the inbox through unchanged, and its
 * back action pops the navigation stack.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.data.FeedbackInbox
import com.elmeren.generator.ui.screens.FeedbackScreen

class FeedbackRoute(
    private val feedbackInbox: FeedbackInbox,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A new FeedbackPopBack is built on each recomposition; it holds only the controller.
        FeedbackScreen(
            feedbackInbox = feedbackInbox,
            onBack = FeedbackPopBack(navController)
        )
    }
}
