package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

internal object SingleTopNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // Same setting as SingleTopOptions, so the top destination is reused.
        navigate.launchSingleTop = true
    }
}
