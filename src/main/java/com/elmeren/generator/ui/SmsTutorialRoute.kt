/*
 * Shows the SMS tutorial video for this destination, but only while smsVisible holds true;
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

internal class SmsTutorialRoute(
    private val smsVisible: State<Boolean>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading smsVisible.value during composition subscribes to it, so a change recomposes and
        // shows or drops the screen.
        if (smsVisible.value) TutorialVideoScreen(title = "短信生成教程", rawResId = R.raw.sms_generation_tutorial, onBack = { navController.popBackStack() })
    }
}
