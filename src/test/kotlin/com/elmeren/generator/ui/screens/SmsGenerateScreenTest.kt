package com.elmeren.generator.ui.screens

import android.app.Application
import android.app.role.RoleManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.guestDeviceId
import com.elmeren.generator.newDevice
import com.elmeren.generator.ui.SmsGenerationRulesRoute
import com.elmeren.generator.ui.SmsGenerationRoute
import com.elmeren.generator.ui.SmsTutorialRoute
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsGenerateScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // Coroutines of the screen resume on the main thread, as on a phone, not where their IO ended.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = hosted(compose)

    /** A new guest signed in on a phone that has the SMS role; the app does not hold it. */
    @Before
    fun signedIn() {
        phone.PhoneStores.install()
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS)
        newDevice(app)
        // runBlocking holds the test thread until the guest session exists and the config is
        // loaded, so the screen is composed with a config already in hand.
        val config = runBlocking {
            // The !! makes setup fail at once if newDevice left no guest device id.
            UserSessionStore.signInGuest(app, guestDeviceId(app)!!)
            BackendApi.loadStartupConfig(app)
        }
        compose.setContent {
            val nav = rememberNavController()
            val visible = mutableStateOf(true)
            NavHost(nav, "sms") {
                composable("sms") {
                    // The route builder returns the composable content, which is called here with
                    // the NavHost's animated scope and back-stack entry.
                    SmsGenerationRoute(nav, config, mutableStateOf(false), false, visible)(this, it)
                }
                composable("sms_generation_rules") { SmsGenerationRulesRoute(visible, nav)(this, it) }
                composable("sms_generation_tutorial") { SmsTutorialRoute(visible, nav)(this, it) }
            }
        }
    }

    /**
     * Polls for up to 5_000 ms for any node whose text contains the string. Substring matching
     * finds a phrase inside a longer text. On timeout, waitUntil throws and the test fails.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theRulesAndTheTutorialOpenFromTheHeader() {
        // Back goes through the activity's OnBackPressedDispatcher, where the NavHost's back
        // handler pops to "sms". Waiting for "短信类型" shows the form is back.
        fun backToTheForm() {
            compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("短信类型")
        }
        // onNodeWithText needs exactly one match, so a second "规则" on screen would fail the click.
        compose.onNodeWithText("规则").performClick()
        waitFor("短信生成规则")
        waitFor("不生成转账、汇款")
        backToTheForm()
        compose.onNodeWithText("教程").performClick()
        waitFor("短信生成教程")
        waitFor("正在播放")
        // Leaving releases the player, whose playback would keep the main looper busy.
        backToTheForm()
        // Unlike waitFor, this matches the exact text and waits until no node has it, which shows
        // the tutorial's player has left the tree.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("正在播放").fetchSemanticsNodes().isEmpty() }
    }
}
