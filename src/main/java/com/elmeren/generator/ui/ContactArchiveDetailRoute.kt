/*
 * Navigation destination that opens the contact archive screen's detail page for one backup,
 * passing the controller so the screen can navigate on.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.screens.ContactArchivePage
import com.elmeren.generator.ui.screens.ContactArchiveScreen

class ContactArchiveDetailRoute(private val navController: NavHostController) {
    /**
     * When the entry has no arguments bundle, backupId is null and no backup is named.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // "contact_archive_detail/{id}" carries the backup's id as a Long argument.
        ContactArchiveScreen(page = ContactArchivePage.DETAIL, nav = navController, backupId = entry.arguments?.getLong("id"))
    }
}
