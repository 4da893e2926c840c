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
    private val feedbackInbox: FeedbackInbox,
    private val profileVersion: MutableIntState,
    private val openMembershipAgreement: () -> Unit
) : (NavGraphBuilder) -> Unit {
    override fun invoke(navHost: NavGraphBuilder) {
        navHost.composable("login") {
            LoginRoute(
                reviewMode = reviewMode,
                startupPending = startupPending,
                finishStartup = finishStartup,
                sessionVersion = sessionVersion,
                openPrivacy = openPrivacy,
                openUserAgreement = openUserAgreement
            )
        }
        navHost.composable(BottomNavItem.CallGenerate.route) {
            CallGenerateRoute(
                navController = navController,
                reviewMode = reviewMode,
                callVisible = callVisible
            )
        }
        // Recording picker and tutorials are not registered in review mode
        if (!reviewMode) {
            navHost.composable("call_recording_picker") {
                CallRecordingPickerRoute(
                    navController = navController,
                    callVisible = callVisible
                )
            }
            navHost.composable("call_generation_tutorial") {
                CallGenerationTutorialRoute(
                    callVisible = callVisible,
                    navController = navController
                )
            }
            navHost.composable("sms_generation_tutorial") {
                SmsGenerationTutorialRoute(
                    smsVisible = smsVisible,
                    navController = navController
                )
            }
        }
        navHost.composable("call_ui_settings") {
            CallUiSettingsRoute(
                navController = navController,
                callVisible = callVisible
            )
        }
        navHost.composable("call_audio") {
            CallAudioRoute(
                callVisible = callVisible,
                navController = navController
            )
        }
        navHost.composable(BottomNavItem.SmsGenerate.route) {
            SmsGenerateRoute(
                navController = navController,
                config = config,
                smsBlocked = smsBlocked,
                reviewMode = reviewMode,
                smsVisible = smsVisible
            )
        }
        navHost.composable("sms_generation_rules") {
            SmsGenerationRulesRoute(
                smsVisible = smsVisible,
                navController = navController
            )
        }
        // Contact pickers are only available in review mode when call preview or SMS generation is enabled
        if (!reviewMode || config.reviewCallPreview || config.reviewSmsGeneration) {
            navHost.composable("random_contact") {
                RandomContactRoute(
                    navController = navController,
                    callVisible = callVisible,
                    smsVisible = smsVisible
                )
            }
            navHost.composable("city_picker") {
                CityPickerRoute(
                    navController = navController,
                    callVisible = callVisible,
                    smsVisible = smsVisible
                )
            }
            navHost.composable("batch_contact_picker") {
                BatchContactPickerRoute(
                    navController = navController,
                    callVisible = callVisible,
                    smsVisible = smsVisible
                )
            }
            navHost.composable("paste_import") {
                PasteImportRoute(
                    navController = navController,
                    callVisible = callVisible,
                    smsVisible = smsVisible
                )
            }
        }
        navHost.composable(BottomNavItem.SmsBackup.route) {
            SmsBackupRoute(navController = navController)
        }
        navHost.composable("sms_archive_import") {
            SmsArchiveImportRoute(navController = navController)
        }
        navHost.composable("sms_archive_select") {
            SmsArchiveSelectRoute(navController = navController)
        }
        navHost.composable("sms_archive_restore") {
            SmsArchiveRestoreRoute(navController = navController)
        }
        navHost.composable(
            "sms_archive_detail/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) {
            SmsArchiveDetailRoute(navController = navController)
        }
        navHost.composable(BottomNavItem.CallHistory.route) {
            CallHistoryRoute(
                navController = navController
            )
        }
        navHost.composable("contact_archive_import") {
            ContactArchiveImportRoute(navController = navController)
        }
        navHost.composable("contact_archive_select") {
            ContactArchiveSelectRoute(navController = navController)
        }
        navHost.composable("contact_archive_history") {
            ContactArchiveHistoryRoute(navController = navController)
        }
        navHost.composable(
            "contact_archive_detail/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) {
            ContactArchiveDetailRoute(navController = navController)
        }
        navHost.composable("call_history_summary") {
            CallHistorySummaryRoute(
                navController = navController
            )
        }
        navHost.composable(
            "call_history_detail/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) {
            CallHistoryDetailRoute(
                navController = navController
            )
        }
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
            )
        }
        navHost.composable("feedback") {
            FeedbackRoute(
                feedbackInbox = feedbackInbox,
                navController = navController
            )
        }
        navHost.composable("generated_contacts") {
            GeneratedContactsRoute(navController = navController)
        }
        navHost.composable("personal_information_inventory") {
            PersonalInformationInventoryRoute(navController = navController)
        }
        navHost.composable("sdk_sharing_inventory") {
            SdkSharingInventoryRoute(navController = navController)
        }
        navHost.composable("membership_center") {
            MembershipCenterRoute(
                reviewMode = reviewMode,
                navController = navController,
                config = config,
                openPrivacy = openPrivacy,
                openMembershipAgreement = openMembershipAgreement,
                profileVersion = profileVersion
            )
        }
        navHost.composable("personal_info") {
            PersonalInfoRoute(
                navController = navController,
                finishStartup = finishStartup,
                sessionVersion = sessionVersion,
                reviewMode = reviewMode,
                profileVersion = profileVersion
            )
        }
        navHost.composable("account_deletion") {
            AccountDeletionRoute(
                finishStartup = finishStartup,
                sessionVersion = sessionVersion,
                navController = navController
            )
        }
        navHost.composable("privacy_policy") {
            PrivacyPolicyRoute(navController = navController)
        }
        navHost.composable("user_agreement") {
            UserAgreementRoute(navController = navController)
        }
        navHost.composable("membership_agreement") {
            MembershipAgreementRoute(navController = navController)
        }
    }
}
