/*
 * Options for the import shortcut: launchSingleTop prevents stacking a duplicate destination.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

private val importShortcutNavOptions: NavOptionsBuilder.() -> Unit = {
    launchSingleTop = true
}
