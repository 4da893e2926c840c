package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

/**
 * Navigating to the current top destination reuses it, not a copy.
 */
private val navOptions: (NavOptionsBuilder.() -> Unit) = {
    launchSingleTop = true
}
