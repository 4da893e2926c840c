/*
 * Options for the backup shortcut: launchSingleTop prevents stacking a duplicate destination.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

private val backupShortcutNavOptions: NavOptionsBuilder.() -> Unit = {
    launchSingleTop = true
}
