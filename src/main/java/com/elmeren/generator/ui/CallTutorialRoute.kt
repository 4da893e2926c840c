/*
 * Shows the call tutorial video for this destination, but only while callVisible holds true;
 * otherwise the destination composes nothing.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.elmeren.generator.R
import com.elmeren.generator.ui.screens.TutorialVideoScreen

internal class CallTutorialRoute(
    private val callVisible: State<Boolean>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading callVisible.value during composition subscribes to it, so a change recomposes
        // and shows or drops the screen.
        if (callVisible.value) TutorialVideoScreen(title = "通话生成教程", rawResId = R.raw.call_generation_tutorial, onBack = { navController.popBackStack() })
    }
}
