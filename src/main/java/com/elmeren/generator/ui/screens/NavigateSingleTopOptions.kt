package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

/** Single-top navigate options for the SMS rules route. */
internal object NavigateSingleTopOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        // Reuses the destination when it is already on top, so repeated taps stack no duplicates.
        builder.launchSingleTop = true
    }
}
