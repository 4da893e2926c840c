/*
 * Opens the SMS archive screen on its restore page. It passes only the page and the nav
 * controller, and uses neither the animation scope nor the back stack entry.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.screens.SmsArchivePage
import com.elmeren.generator.ui.screens.SmsArchiveScreen

class SmsArchiveRestoreRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SmsArchiveScreen(SmsArchivePage.RESTORE, navController)
    }
}
