/*
 * Renders the backup at a list index as a card, and tapping it opens that backup's detail route by
 * id.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.elmeren.generator.data.ContactBackup

@Composable
internal fun LazyItemScope.BackupItemContent(items: List<ContactBackup>, nav: NavController, index: Int) {
    val backup = items[index]
    ContactBackupCard(backup) {
        // Single-top skips pushing a duplicate detail entry when it is already on top.
        nav.navigate("contact_archive_detail/${backup.id}") {
            launchSingleTop = true
        }
    }
}
