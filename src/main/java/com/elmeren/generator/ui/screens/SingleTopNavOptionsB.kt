/*
 * Same options as SingleTopNavOptionsA: only launchSingleTop is set to true.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

private object SingleTopNavOptionsB : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.launchSingleTop = true
    }
}
