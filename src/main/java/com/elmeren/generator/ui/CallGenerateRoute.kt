package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.ui.screens.CallGenerateScreen
import com.elmeren.generator.ui.screens.CallGenerationDraft
import com.elmeren.generator.ui.screens.GenerationRecipients

internal class CallGenerateRoute(
    private val navController: NavHostController,
    private val reviewMode: Boolean,
    private val callVisible: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        if (!callVisible.value) return
        // Both view models are scoped to this entry: the recording picker reads the draft from it,
        // and the recipient pickers write their lists to its GenerationRecipients.
        val draft = remember(entry) { ViewModelProvider(entry)[CallGenerationDraft::class.java] }
        val recipients = remember(entry) { ViewModelProvider(entry)[GenerationRecipients::class.java] }
        CallGenerateScreen(
            navController = navController,
            callEntry = entry,
            draft = draft,
            recipients = recipients,
            // The tutorial and recording picker routes are not registered in review mode.
            onTutorialClick = if (reviewMode) null else {
                { navController.navigate("call_generation_tutorial") { launchSingleTop = true } }
            },
            onRecordingClick = if (reviewMode) null else {
                { navController.navigate("call_recording_picker") { launchSingleTop = true } }
            }
        )
    }
}
