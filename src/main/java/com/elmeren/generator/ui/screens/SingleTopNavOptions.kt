/*
 * Sets navigation options so it reuses a destination already at the top of the back stack instead
 * of pushing a duplicate.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

internal object SingleTopNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.launchSingleTop = true
    }
}
