/*
 * Composes the membership screen unless review mode is on. The screen gets the current profile
 * version, the support id from the startup config, both document callbacks and a callback that
 * raises the profile version by one.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.data.StartupConfig
import com.elmeren.generator.ui.screens.MembershipScreen

class MembershipCenterRoute(
    private val reviewMode: Boolean,
    private val navController: NavHostController,
    private val config: StartupConfig,
    private val openPrivacy: () -> Unit,
    private val openMembershipAgreement: () -> Unit,
    private val profileVersion: MutableIntState
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // In review mode this destination composes nothing.
        if (reviewMode) return
        MembershipScreen(
            navController,
            profileVersion.intValue,
            config.supportWechatId,
            openPrivacy,
            openMembershipAgreement,
            remember(profileVersion) {
                // Remembered per state object so the screen keeps one callback instance. Invoking
                // it increments profileVersion, and the intValue read above then recomposes this
                // route with the new number.
                ProfileVersionIncrement(profileVersion)
            }
        )
    }
}
