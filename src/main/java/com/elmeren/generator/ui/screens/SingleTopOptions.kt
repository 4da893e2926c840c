/*
 * Sets launchSingleTop, so navigating to the destination already on top reuses it instead of
 * adding another copy.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

internal object SingleTopOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.launchSingleTop = true
    }
}
