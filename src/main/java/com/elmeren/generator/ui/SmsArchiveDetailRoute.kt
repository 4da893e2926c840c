/*
 * Opens the SMS archive screen on its detail page, for the snapshot named by the route.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.screens.SmsArchivePage
import com.elmeren.generator.ui.screens.SmsArchiveScreen

class SmsArchiveDetailRoute(private val navController: NavHostController) {
    /** The snapshot comes from the route's "id" argument, e.g. sms_archive_detail/3. */
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // With no arguments bundle, the id is null. A bundle without an "id" key gives 0 from
        // getLong, not null.
        SmsArchiveScreen(SmsArchivePage.DETAIL, navController, backStackEntry.arguments?.getLong("id"))
    }
}
