/*
 * Navigation options that set launchSingleTop, so the top destination is not stacked twice.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

private object SingleTopNavOptionsA : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.launchSingleTop = true
    }
}
