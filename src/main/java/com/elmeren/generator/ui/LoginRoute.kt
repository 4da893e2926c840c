/*
 * Renders the login destination, passing LoginScreen the review flag, the privacy and agreement
 * callbacks, and a success callback that finishes startup and increments sessionVersion.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.elmeren.generator.ui.screens.LoginScreen

internal class LoginRoute(
        private val reviewMode: Boolean,
        private val startupPending: () -> Boolean,
        private val finishStartup: () -> Unit,
        private val sessionVersion: MutableIntState,
        private val openPrivacy: () -> Unit,
        private val openUserAgreement: () -> Unit,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Read on each composition, so LoginScreen sees the current pending state and not one
        // captured when the route was built.
        val startupPending = startupPending()
        // Keyed on both inputs, so recompositions reuse one callback instance until either
        // changes.
        val onLoginSuccess = remember(finishStartup, sessionVersion) {
            LoginSuccessCallback(finishStartup, sessionVersion)
        }
        LoginScreen(
                reviewMode = reviewMode,
                startupPending = startupPending,
                finishStartup = finishStartup,
                onLoginSuccess = onLoginSuccess,
                onOpenPrivacy = openPrivacy,
                onOpenUserAgreement = openUserAgreement,
        )
    }
}
