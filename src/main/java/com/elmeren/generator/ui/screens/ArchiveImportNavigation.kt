/*
 * Navigation options that pop the back stack through the contact_archive_import route, removing it
 * too.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

private object ArchiveImportNavigation : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("contact_archive_import") { inclusive = true }
    }
}
