/*
 * Navigation options that set launchSingleTop, so repeated navigation doesn't stack a duplicate
 * destination.
 */
package com.elmeren.generator.ui.screens

import androidx.navigation.NavOptionsBuilder

private object SingleTopNavB : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) { navigate.launchSingleTop = true }
}
