/*
 * Navigation destination that opens the contact archive screen's history page, handing it the
 * navigation controller for further moves.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.screens.ContactArchivePage
import com.elmeren.generator.ui.screens.ContactArchiveScreen

class ContactArchiveHistoryRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // This page takes no backup id, so the entry's arguments are not read.
        ContactArchiveScreen(page = ContactArchivePage.HISTORY, nav = navController)
    }
}
