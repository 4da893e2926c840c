/*
 * Draws the call UI settings screen, passing it a Bundle that the screen below stored under
 * "call_ui_preview", and draws nothing while callVisible is false.
 */
package com.elmeren.generator.ui

import android.os.Bundle

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.elmeren.generator.ui.screens.CallUiSettingsScreen

internal class CallUiSettingsRoute(
    private val navController: NavHostController,
    private val callVisible: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The state is read before returning, so a later change to true recomposes this route.
        if (!callVisible.value) return
        // Preview extras left by the previous screen in its saved state
        val previousEntry = navController.previousBackStackEntry
        // This is null when there is no previous entry or no Bundle under the key, and the screen
        // then gets a null preview.
        val previewExtras = previousEntry?.savedStateHandle?.get<Bundle>("call_ui_preview")

        CallUiSettingsScreen(
            preview = previewExtras,
            onBack = { navController.popBackStack() }
        )
    }
}
