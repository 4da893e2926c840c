/*
 * Options for the restore shortcut: launchSingleTop prevents stacking a duplicate destination.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

private val restoreShortcutNavOptions: NavOptionsBuilder.() -> Unit = {
    launchSingleTop = true
}
