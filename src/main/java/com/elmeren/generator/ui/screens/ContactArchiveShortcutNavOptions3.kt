package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

/**
 * A repeat navigation to the top destination creates no second instance.
 */
private val navOptions: (NavOptionsBuilder.() -> Unit) = {
    launchSingleTop = true
}
