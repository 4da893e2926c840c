/*
 * Shows the SMS generation screen as a navigation destination while the shared visibility flag is
 * true. The blocked flag is state owned by the caller: the screen gets its current value and
 * writes changes back through a remembered setter.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.data.StartupConfig
import com.elmeren.generator.ui.screens.SmsGenerateScreen

internal class SmsGenerationRoute(
    private val navController: NavHostController,
    private val config: StartupConfig,
    private val smsBlocked: MutableState<Boolean>,
    private val reviewMode: Boolean,
    private val smsVisible: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Returning early composes nothing, so the destination stays blank until the flag turns
        // true again.
        if (!smsVisible.value) return
        // The setter is remembered per smsBlocked instance, so recompositions pass the same
        // callback object.
        SmsGenerateScreen(
            navController = navController,
            blocked = smsBlocked.value,
            supportWechatId = config.supportWechatId,
            onBlockedChange = remember(smsBlocked) { { blocked: Boolean -> smsBlocked.value = blocked } },
            // The tutorial entry is hidden while the app runs in review mode
            onTutorialClick = if (reviewMode) null else {
                {
                    // With launchSingleTop, a repeated tap while the tutorial is already on top
                    // does not stack a second copy.
                    navController.navigate("sms_generation_tutorial") {
                        launchSingleTop = true
                    }
                }
            }
        )
    }
}
