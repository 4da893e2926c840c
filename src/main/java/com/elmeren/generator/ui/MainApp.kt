/*
 * Root Compose entry for the app: it shows the startup screen until the backend startup config has
 * loaded and the optional branding delay has passed, then builds the navigation shell around that
 * config. The shell works out which generation tabs are visible from review mode, config flags and
 * VIP status, and moves the user off routes whose feature is hidden. While the screen is resumed,
 * lifecycle-bound loops refresh the session, membership and feedback inbox. Two integer counters,
 * session version and profile version, are shared as state with the refresh job and the nav graph.
 * Bumping the session version rebuilds the nav controller, start destination, inbox and
 * SMS-blocked state.
 */
package com.elmeren.generator.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.FeedbackInbox
import com.elmeren.generator.data.FeedbackRepository
import com.elmeren.generator.data.SmsGenerationAudit
import com.elmeren.generator.data.StartupConfig
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.ui.components.recordFormHeaderBrush
import com.elmeren.generator.ui.navigation.BottomBar
import com.elmeren.generator.ui.navigation.BottomNavItem
import com.elmeren.generator.ui.screens.StartupScreen
import com.elmeren.generator.ui.screens.membershipTopBarColor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Call generation routes; the redirect effect leaves any of them while call generation is hidden.
 */
private val callGenerationRoutes = setOf(
    BottomNavItem.CallGenerate.route,
    "call_recording_picker",
    "call_ui_settings",
    "call_audio",
    "call_generation_tutorial"
)

private val smsGenerationRoutes = setOf(
    BottomNavItem.SmsGenerate.route,
    "sms_generation_rules",
    "sms_generation_tutorial"
)

/**
 * Routes used by both features; they are left only when neither call nor SMS generation is
 * visible.
 */
private val sharedGenerationRoutes = setOf(
    "random_contact",
    "city_picker",
    "batch_contact_picker",
    "paste_import"
)

/**
 * With showLaunchBranding false, branding counts as finished at once, so only the config load
 * gates the startup screen.
 */
@Composable
fun MainApp(showLaunchBranding: Boolean) {
    val context = LocalContext.current
    var startupConfig by remember {
        mutableStateOf<StartupConfig?>(null)
    }
    var launchBrandingFinished by remember {
        mutableStateOf(!showLaunchBranding)
    }

    LaunchedEffect(Unit) {
        if (showLaunchBranding) {
            delay(650)
            launchBrandingFinished = true
        }
    }
    // Saveable, unlike startupConfig, so a finished startup stays finished across activity
    // recreation while the config is loaded again.
    var startupPending by rememberSaveable {
        mutableStateOf(true)
    }

    LaunchedEffect(context) {
        startupConfig = BackendApi.loadStartupConfig(context)
    }

    // Copied into a local so the null check smart-casts; a delegated var cannot be smart-cast.
    val resolvedStartupConfig = startupConfig
    if (resolvedStartupConfig == null || !launchBrandingFinished) {
        StartupScreen()
    } else {
        // A new config instance discards every remembered value inside AppNavigation, including
        // both version counters and the nav controller.
        key(resolvedStartupConfig) {
            AppNavigation(
                config = resolvedStartupConfig,
                startupPending = { startupPending },
                finishStartup = { startupPending = false }
            )
        }
    }
}

/**
 * Takes startupPending as read and write lambdas so the flag lives in MainApp and survives the key
 * reset above.
 */
@Composable
private fun AppNavigation(
    config: StartupConfig,
    startupPending: () -> Boolean,
    finishStartup: () -> Unit
) {
    val context = LocalContext.current
    val reviewMode = config.reviewMode
    // The State objects themselves go to the refresh job and the nav graph, which increment them;
    // the delegated vars are for local reads.
    val sessionVersionState = remember { mutableIntStateOf(0) }
    var sessionVersion by sessionVersionState
    val profileVersionState = remember { mutableIntStateOf(0) }
    var profileVersion by profileVersionState
    // VIP status is read again only when the session or profile counter changes.
    val isVip = remember(sessionVersion, profileVersion) { UserSessionStore.isVipMember(context) }
    // In review mode visibility comes from the review flags and ignores VIP status.
    val callVisible = if (reviewMode) config.reviewCallPreview else config.callGeneration.allows(isVip)
    val smsVisible = if (reviewMode) config.reviewSmsGeneration else config.smsGeneration.allows(isVip)
    // Lets nav graph destinations read the latest visibility without the graph being rebuilt.
    val callVisibleState = rememberUpdatedState(callVisible)
    val smsVisibleState = rememberUpdatedState(smsVisible)
    // Example: call hidden and SMS visible gives SmsGenerate, CallHistory, SmsBackup, Profile. The
    // list is never empty, so first() below is safe to call.
    val bottomItems = remember(callVisible, smsVisible) {
        buildList {
            if (callVisible) add(BottomNavItem.CallGenerate)
            if (smsVisible) add(BottomNavItem.SmsGenerate)
            add(BottomNavItem.CallHistory)
            add(BottomNavItem.SmsBackup)
            add(BottomNavItem.Profile)
        }
    }
    // A new session gets a fresh navigation back stack
    val navController = key(sessionVersion) { rememberNavController() }
    val openPrivacy: () -> Unit = { navController.navigate("privacy_policy") }
    val openUserAgreement: () -> Unit = { navController.navigate("user_agreement") }
    val openMembershipAgreement: () -> Unit = { navController.navigate("membership_agreement") }
    // Keyed only on the session version, so a visibility change does not move the start
    // destination of an existing graph.
    val startDestination = remember(sessionVersion) {
        if (UserSessionStore.isLoggedIn(context)) bottomItems.first().route else "login"
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the cached SMS-blocked value, reset on each new session, and updated by the
    // refresh job.
    val smsBlocked = remember(sessionVersion) {
        mutableStateOf(SmsGenerationAudit.cachedBlocked(context))
    }
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = backStackEntry?.destination
    val currentRoute = currentDestination?.route

    // Leave pages whose feature is not available in the current mode
    LaunchedEffect(navController, currentRoute, callVisible, smsVisible, reviewMode) {
        val shouldRedirect = when {
            currentRoute == "membership_center" -> reviewMode
            currentRoute in callGenerationRoutes -> !callVisible
            currentRoute in smsGenerationRoutes -> !smsVisible
            currentRoute in sharedGenerationRoutes -> !callVisible && !smsVisible
            else -> false
        }
        if (shouldRedirect) {
            val fallback = bottomItems.first().route
            navController.navigate(fallback) {
                // Pops the whole graph inclusively, so the hidden page cannot be reached with
                // Back.
                popUpTo(navController.graph.id) {
                    inclusive = true
                }
                launchSingleTop = true
            }
        }
    }

    // The inbox exists only when both a backend account and a session are present; otherwise it is
    // null and the unread count is 0.
    val inbox = remember(context, sessionVersion) {
        val account = UserSessionStore.backendAccount(context)
        val session = BackendApi.session(context)
        if (account != null && session != null) {
            FeedbackInbox(context, account, session, FeedbackRepository(context, UserSessionStore.getOrCreateUserId(context)))
        } else {
            null
        }
    }

    val inboxState = inbox?.state?.collectAsState()
    val feedbackUnreadCount = inboxState?.value?.unreadIds?.size ?: 0

    // Runs only while RESUMED and pauses otherwise; the refresh job's wait lives outside the
    // resumed block, so it survives pause and resume.
    LaunchedEffect(lifecycle, sessionVersion, inbox) {
        // With no session, neither the refresh job nor the polling runs.
        val session = BackendApi.session(context) ?: return@LaunchedEffect
        // Created outside the resumed block, so the refresh job's remaining wait carries over from
        // one pause and resume to the next.
        val remainingForegroundTime = Ref.LongRef()
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Refreshes the session, membership, SMS restrictions and feedback status: at once,
            // then every 20 minutes in the foreground; it finishes startup after the first reply.
            launch {
                StartupRefreshJob(context, session, remainingForegroundTime, inbox, finishStartup, smsBlocked,
                    profileVersionState, sessionVersionState).run(this)
            }
            // Asks the service for a reply while feedback waits for one.
            if (inbox != null) launch { FeedbackPollJob(inbox).run() }
            // Refreshes the inbox every 15 seconds while it is configured; otherwise it makes no
            // refresh and only waits 15 minutes per turn.
            while (true) {
                if (inbox != null && inbox.isConfigured()) {
                    inbox.refresh()
                }
                val intervalMs = when {
                    inbox != null && inbox.isConfigured() -> 15_000L
                    else -> 15 * 60_000L
                }
                delay(intervalMs)
            }
        }
    }

    // A further refresh once a minute while resumed. isConfigured is checked only when the effect
    // starts, so an inbox that becomes configured later gets this loop only after a restart.
    LaunchedEffect(inbox, lifecycle) {
        if (inbox == null || !inbox.isConfigured()) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                delay(60_000)
                inbox.refresh()
            }
        }
    }

    // Decides only whether the header strip appears; the bottom bar itself follows bottomItems.
    // "feedback" and "generated_contacts" get the header too.
    val showBottomBar = currentDestination?.route in listOf(
        BottomNavItem.CallGenerate.route,
        BottomNavItem.SmsGenerate.route,
        BottomNavItem.Profile.route,
        "feedback",
        "generated_contacts"
    )
    val showMembershipHeader = !reviewMode && currentDestination?.route == "membership_center"
    val showHomeHeader = showBottomBar || showMembershipHeader
    val mainActivity = context as? Activity
    val statusBarWindow = mainActivity?.window

    // Keyed on window and header, so leaving a header page restores the icon appearance that was
    // in place before.
    DisposableEffect(statusBarWindow, showHomeHeader) {
        if (statusBarWindow == null || !showHomeHeader) {
            onDispose {}
        } else {
            val insetsController = WindowCompat.getInsetsController(statusBarWindow, statusBarWindow.decorView)
            val previousLightStatusBars = insetsController.isAppearanceLightStatusBars
            // 状态栏背景固定为深色渐变，图标固定为白色，不随系统深色模式反色。
            insetsController.isAppearanceLightStatusBars = false
            onDispose {
                insetsController.isAppearanceLightStatusBars = previousLightStatusBars
            }
        }
    }

    Scaffold(
        topBar = {
            if (showHomeHeader) {
                // The membership center uses its own color; all other home pages use the record
                // form gradient.
                val headerModifier = if (showMembershipHeader) {
                    Modifier.background(membershipTopBarColor)
                } else {
                    Modifier.background(recordFormHeaderBrush)
                }
                // The box is exactly as tall as the status bar inset, so it only paints behind the
                // status bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsTopHeight(WindowInsets.statusBars)
                        .then(headerModifier)
                )
            }
        },
        bottomBar = {
            if (currentDestination?.route in bottomItems.map { it.route }) {
                BottomBar(
                    items = bottomItems,
                    currentDestination = currentDestination,
                    feedbackUnreadCount = feedbackUnreadCount,
                    onClick = { item ->
                        navController.navigate(item.route) {
                            // Pops to the start destination when it is a tab; when it is "login",
                            // pops to the first tab instead. saveState and restoreState keep a
                            // separate stack for each tab.
                            popUpTo(
                                if (startDestination in bottomItems.map { it.route }) startDestination
                                else bottomItems.first().route
                            ) {
                                saveState = true
                            }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                )
            }
        },
        containerColor = Color.Transparent
    ) { innerPadding ->
        key(sessionVersion) {
            NavHost(
                navController = navController,
                startDestination = startDestination,
                modifier = Modifier.padding(innerPadding),
                builder = navGraph(
                    reviewMode = reviewMode,
                    config = config,
                    startupPending = startupPending,
                    finishStartup = finishStartup,
                    sessionVersion = sessionVersionState,
                    openPrivacy = openPrivacy,
                    openUserAgreement = openUserAgreement,
                    navController = navController,
                    callVisibleState = callVisibleState,
                    smsVisibleState = smsVisibleState,
                    smsBlocked = smsBlocked,
                    inbox = inbox,
                    profileVersion = profileVersionState,
                    openMembershipAgreement = openMembershipAgreement
                )
            )
        }
    }
}
