/*
 * Draws the profile screen for its destination from the route's fixed settings, two shared
 * counters and the unread reply count. Reading each counter's intValue during composition makes
 * the screen recompose whenever someone else bumps that counter.
 */
package com.elmeren.generator.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.elmeren.generator.data.FeedbackInbox
import com.elmeren.generator.data.StartupConfig
import com.elmeren.generator.ui.screens.ProfileScreen

/**
 * The caller owns sessionVersion and profileVersion; this route only reads them and never writes
 * either one.
 */
class ProfileRoute(
    private val feedbackInbox: FeedbackInbox?,
    private val navController: NavHostController,
    private val reviewMode: Boolean,
    private val config: StartupConfig,
    private val openPrivacy: () -> Unit,
    private val openUserAgreement: () -> Unit,
    private val sessionVersion: MutableIntState,
    private val profileVersion: MutableIntState
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Without an inbox (no backend session) there are no unread replies to show.
        val inboxState = feedbackInbox?.state?.collectAsState()
        // The unread count is the size of unreadIds in the inbox's latest state, so three unread
        // ids pass 3. When there is no inbox, it passes 0.
        ProfileScreen(
            navController,
            reviewMode,
            config.supportWechatId,
            openPrivacy,
            openUserAgreement,
            sessionVersion.intValue,
            profileVersion.intValue,
            inboxState?.value?.unreadIds?.size ?: 0
        )
    }
}
