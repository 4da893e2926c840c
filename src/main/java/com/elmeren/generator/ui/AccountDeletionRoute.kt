/*
 * Builds the account-deletion destination: invoking it draws AccountDeletionScreen, whose back
 * action pops the stack and whose completion passes finishStartup and sessionVersion to
 * navigateToLogin.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.elmeren.generator.ui.screens.AccountDeletionScreen

internal class AccountDeletionRoute(
    private val finishStartup: () -> Unit,
    private val sessionVersion: MutableIntState,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Scope and entry go unused; both callbacks read the constructor fields only when they
        // fire.
        AccountDeletionScreen(onBack = { navController.popBackStack() }, onDeletionComplete = {
            navigateToLogin(finishStartup, sessionVersion)
        })
    }
}
