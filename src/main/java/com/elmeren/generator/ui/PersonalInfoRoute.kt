/*
 * Composes the personal-info screen with the controller, the current profile version and the
 * review flag. It also gets an action that calls finishStartup and then increments sessionVersion.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.screens.PersonalInfoScreen

class PersonalInfoRoute(
    private val navController: NavHostController,
    private val finishStartup: () -> Unit,
    private val sessionVersion: MutableIntState,
    private val reviewMode: Boolean,
    private val profileVersion: MutableIntState
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        PersonalInfoScreen(
            navController,
            remember(finishStartup, sessionVersion) {
                // Remembered on both captured values, so the action instance stays the same until
                // one of them changes.
                NavigateToLoginAction(finishStartup, sessionVersion)
            },
            profileVersion.intValue,
            reviewMode
        )
    }
}
