package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.screens.CityPickerScreen

internal class CityPickerRoute(
    private val navController: NavHostController,
    private val callVisible: State<Boolean>,
    private val smsVisible: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Shared by both generation tabs, so it draws while either is visible. The screen hands its
        // result back to the previous back stack entry itself.
        if (!callVisible.value && !smsVisible.value) return
        CityPickerScreen(navController = navController)
    }
}
