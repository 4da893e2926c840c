/*
 * Shows the call audio screen as a navigation destination only while the shared visibility flag is
 * true, and pops the back stack when the screen asks to go back.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.screens.CallAudioScreen

internal class CallAudioRoute(
    private val callVisible: State<Boolean>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading the State value here makes this route recompose whenever the flag changes.
        if (!callVisible.value) return
        CallAudioScreen(onBack = { navController.popBackStack() })
    }
}
