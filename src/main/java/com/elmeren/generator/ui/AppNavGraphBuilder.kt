/*
 * Builds the app's navigation graph. navGraph packs the shared callbacks and state holders into
 * AppNavGraphBuilder, whose invoke registers one composable destination per route on the
 * NavGraphBuilder it is given. Each destination builds a route object from the shared values it
 * needs and calls it right away with the composable scope and back stack entry. Some routes are
 * registered only depending on reviewMode and the config's review flags. The same State and
 * MutableIntState instances are handed to many pages, so a write by one page is seen by every
 * other page reading that holder.
 */
package com.elmeren.generator.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.elmeren.generator.data.FeedbackInbox
import com.elmeren.generator.data.StartupConfig
import com.elmeren.generator.ui.navigation.BottomNavItem

/**
 * The navigation graph that MainApp hands to its NavHost. The session and profile counters are
 * MainApp's own state holders, so the pages that sign in, sign out or refresh the profile bump them.
 */
internal fun navGraph(
    reviewMode: Boolean,
    config: StartupConfig,
    startupPending: () -> Boolean,
    finishStartup: () -> Unit,
    sessionVersion: MutableIntState,
    openPrivacy: () -> Unit,
    openUserAgreement: () -> Unit,
    navController: NavHostController,
    callVisibleState: State<Boolean>,
    smsVisibleState: State<Boolean>,
    smsBlocked: MutableState<Boolean>,
    inbox: FeedbackInbox?,
    profileVersion: MutableIntState,
    openMembershipAgreement: () -> Unit
): NavGraphBuilder.() -> Unit = AppNavGraphBuilder(
    reviewMode, config, startupPending, finishStartup, sessionVersion, openPrivacy, openUserAgreement,
    navController, callVisibleState, smsVisibleState, smsBlocked, inbox, profileVersion, openMembershipAgreement
)

/**
 * A plain function object. Because Kotlin treats (NavGraphBuilder) -> Unit and NavGraphBuilder.()
 * -> Unit as interchangeable, navGraph can return an instance directly as the builder lambda. Its
 * fields are fixed at construction, so later changes to reviewMode or config need a new instance.
 */
private class AppNavGraphBuilder(
    private val reviewMode: Boolean,
    private val config: StartupConfig,
    private val startupPending: () -> Boolean,
    private val finishStartup: () -> Unit,
    private val sessionVersion: MutableIntState,
    private val openPrivacy: () -> Unit,
    private val openUserAgreement: () -> Unit,
    private val navController: NavHostController,
    private val callVisible: State<Boolean>,
    private val smsVisible: State<Boolean>,
    private val smsBlocked: MutableState<Boolean>,
    private val feedbackInbox: FeedbackInbox?,
    private val profileVersion: MutableIntState,
    private val openMembershipAgreement: () -> Unit
) : (NavGraphBuilder) -> Unit {
    // Registration order does not pick the start destination; the NavHost that runs this builder
    // decides that. Navigation Compose throws when navigating to a route that was never registered
    // here.
    override fun invoke(navHost: NavGraphBuilder) {
        // Each route object is invoked with (this, it), meaning the composable's scope and the
        // NavBackStackEntry, so the route renders inside the destination's own scope.
        navHost.composable("login") {
            LoginRoute(
                reviewMode = reviewMode,
                startupPending = startupPending,
                finishStartup = finishStartup,
                sessionVersion = sessionVersion,
                openPrivacy = openPrivacy,
                openUserAgreement = openUserAgreement
            )(this, it)
        }
        // The route string comes from BottomNavItem, so the bottom bar and this graph share one
        // key for the tab.
        navHost.composable(BottomNavItem.CallGenerate.route) {
            CallGenerateRoute(
                navController = navController,
                reviewMode = reviewMode,
                callVisible = callVisible
            )(this, it)
        }
        // Recording picker and tutorials are not registered in review mode
        if (!reviewMode) {
            // In review mode these destinations are absent, so any page that links to them must
            // check reviewMode before navigating.
            navHost.composable("call_recording_picker") {
                CallRecordingPickerRoute(
                    navController = navController,
                    callVisible = callVisible
                )(this, it)
            }
            navHost.composable("call_generation_tutorial") {
                CallTutorialRoute(
                    callVisible = callVisible,
                    navController = navController
                )(this, it)
            }
            navHost.composable("sms_generation_tutorial") {
                SmsTutorialRoute(
                    smsVisible = smsVisible,
                    navController = navController
                )(this, it)
            }
        }
        // Call UI settings and call audio are registered in every mode, unlike the recording
        // picker and tutorials above.
        navHost.composable("call_ui_settings") {
            CallUiSettingsRoute(
                navController = navController,
                callVisible = callVisible
            )(this, it)
        }
        navHost.composable("call_audio") {
            CallAudioRoute(
                callVisible = callVisible,
                navController = navController
            )(this, it)
        }
        // This is the only destination given the writable smsBlocked holder, so it is the only
        // page here that can change that flag.
        navHost.composable(BottomNavItem.SmsGenerate.route) {
            SmsGenerationRoute(
                navController = navController,
                config = config,
                smsBlocked = smsBlocked,
                reviewMode = reviewMode,
                smsVisible = smsVisible
            )(this, it)
        }
        // The rules page is always registered, even in review mode, where the SMS tutorial is not.
        navHost.composable("sms_generation_rules") {
            SmsGenerationRulesRoute(
                smsVisible = smsVisible,
                navController = navController
            )(this, it)
        }
        // Contact pickers are only available in review mode when call preview or SMS generation is enabled
        if (!reviewMode || config.reviewCallPreview || config.reviewSmsGeneration) {
            // With reviewMode true, reviewCallPreview false and reviewSmsGeneration true, the
            // condition holds and all four pickers exist; with both review flags false in review
            // mode, none are registered. Each picker gets both visibility states because it can
            // serve either the call or the SMS flow.
            navHost.composable("random_contact") {
                RandomContactRoute(
                    navController = navController,
                    callVisible = callVisible,
                    smsVisible = smsVisible
                )(this, it)
            }
            navHost.composable("city_picker") {
                CityPickerRoute(
                    navController = navController,
                    callVisible = callVisible,
                    smsVisible = smsVisible
                )(this, it)
            }
            navHost.composable("batch_contact_picker") {
                BatchContactPickerRoute(
                    navController = navController,
                    callVisible = callVisible,
                    smsVisible = smsVisible
                )(this, it)
            }
            navHost.composable("paste_import") {
                PasteImportRoute(
                    navController = navController,
                    callVisible = callVisible,
                    smsVisible = smsVisible
                )(this, it)
            }
        }
        // The SMS backup tab and its archive pages take only navController and share no other
        // state with the rest of the graph.
        navHost.composable(BottomNavItem.SmsBackup.route) {
            SmsBackupRoute(navController = navController)(this, it)
        }
        navHost.composable("sms_archive_import") {
            SmsArchiveImportRoute(navController = navController)(this, it)
        }
        navHost.composable("sms_archive_select") {
            SmsArchiveSelectRoute(navController = navController)(this, it)
        }
        navHost.composable("sms_archive_restore") {
            SmsArchiveRestoreRoute(navController = navController)(this, it)
        }
        // The id placeholder is typed LongType, so navigating to sms_archive_detail/42 puts a Long
        // 42 in the entry's arguments for the detail route to read.
        navHost.composable(
            "sms_archive_detail/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) {
            SmsArchiveDetailRoute(navController = navController)(this, it)
        }
        // Call history tab, keyed by BottomNavItem like the other tabs.
        navHost.composable(BottomNavItem.CallHistory.route) {
            CallHistoryRoute(
                navController = navController
            )(this, it)
        }
        navHost.composable("contact_archive_import") {
            ContactArchiveImportRoute(navController = navController)(this, it)
        }
        navHost.composable("contact_archive_select") {
            ContactArchiveSelectRoute(navController = navController)(this, it)
        }
        navHost.composable("contact_archive_history") {
            ContactArchiveHistoryRoute(navController = navController)(this, it)
        }
        // Same Long id argument pattern as the SMS archive detail route.
        navHost.composable(
            "contact_archive_detail/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) {
            ContactArchiveDetailRoute(navController = navController)(this, it)
        }
        navHost.composable("call_history_summary") {
            CallHistorySummaryRoute(
                navController = navController
            )(this, it)
        }
        // Same Long id argument pattern; the history detail reads id from its back stack entry.
        navHost.composable(
            "call_history_detail/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) {
            CallHistoryDetailRoute(
                navController = navController
            )(this, it)
        }
        // Profile receives the nullable inbox and both version counters, so it can sign out or
        // refresh and have other pages observe the change.
        navHost.composable(BottomNavItem.Profile.route) {
            ProfileRoute(
                feedbackInbox = feedbackInbox,
                navController = navController,
                reviewMode = reviewMode,
                config = config,
                openPrivacy = openPrivacy,
                openUserAgreement = openUserAgreement,
                sessionVersion = sessionVersion,
                profileVersion = profileVersion
            )(this, it)
        }
        // The destination is registered even when the inbox is null, so navigating to feedback
        // still succeeds. Because feedbackInbox is a private val, Kotlin smart-casts it to
        // non-null inside the check.
        navHost.composable("feedback") {
            // Without a signed-in account there is no inbox, and the page stays empty.
            if (feedbackInbox != null) {
                FeedbackRoute(
                    feedbackInbox = feedbackInbox,
                    navController = navController
                )(this, it)
            }
        }
        navHost.composable("generated_contacts") {
            GeneratedContactsRoute(navController = navController)(this, it)
        }
        navHost.composable("personal_information_inventory") {
            LegalInventoryRoute(navController = navController)(this, it)
        }
        navHost.composable("sdk_sharing_inventory") {
            SdkSharingRoute(navController = navController)(this, it)
        }
        // This is the only destination given openMembershipAgreement; it also gets profileVersion
        // so membership changes can refresh the profile.
        navHost.composable("membership_center") {
            MembershipCenterRoute(
                reviewMode = reviewMode,
                navController = navController,
                config = config,
                openPrivacy = openPrivacy,
                openMembershipAgreement = openMembershipAgreement,
                profileVersion = profileVersion
            )(this, it)
        }
        // Personal info and account deletion both get finishStartup and sessionVersion, since both
        // can change the signed-in session.
        navHost.composable("personal_info") {
            PersonalInfoRoute(
                navController = navController,
                finishStartup = finishStartup,
                sessionVersion = sessionVersion,
                reviewMode = reviewMode,
                profileVersion = profileVersion
            )(this, it)
        }
        navHost.composable("account_deletion") {
            AccountDeletionRoute(
                finishStartup = finishStartup,
                sessionVersion = sessionVersion,
                navController = navController
            )(this, it)
        }
        // The legal text pages need only navController, for going back.
        navHost.composable("privacy_policy") {
            PrivacyPolicyRoute(navController = navController)(this, it)
        }
        navHost.composable("user_agreement") {
            UserAgreementRoute(navController = navController)(this, it)
        }
        navHost.composable("membership_agreement") {
            MembershipAgreementRoute(navController = navController)(this, it)
        }
    }
}
