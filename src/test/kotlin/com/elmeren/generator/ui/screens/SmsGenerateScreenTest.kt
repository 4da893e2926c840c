package com.elmeren.generator.ui.screens

import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.ComponentName
import android.os.Looper
import android.os.Process
import android.provider.Telephony
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.guestDeviceId
import com.elmeren.generator.newDevice
import com.elmeren.generator.ui.LegalRulesRoute
import com.elmeren.generator.ui.SmsGenerationRoute
import com.elmeren.generator.ui.SmsTutorialRoute
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class SmsGenerateScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // Coroutines of the screen resume on the main thread, as on a phone, not where their IO ended.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    // The compose rule's host activity is not in the app's manifest: register it first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                try {
                    base.evaluate()
                } finally {
                    // Closing the screen writes Compose state: let Compose apply it before the next test's rule waits for it.
                    shadowOf(Looper.getMainLooper()).idle()
                }
            }
        }
    }.around(compose)

    /** A new guest signed in on a phone that has the SMS role; the app does not hold it. */
    @Before
    fun signedIn() {
        phone.PhoneStores.install()
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS)
        newDevice(app)
        val config = runBlocking {
            UserSessionStore.signInGuest(app, guestDeviceId(app)!!)
            BackendApi.loadStartupConfig(app)
        }
        compose.setContent {
            val nav = rememberNavController()
            val visible = mutableStateOf(true)
            NavHost(nav, "sms") {
                composable("sms") {
                    SmsGenerationRoute(nav, config, mutableStateOf(false), false, visible)(this, it)
                }
                composable("sms_generation_rules") { LegalRulesRoute(visible, nav)(this, it) }
                composable("sms_generation_tutorial") { SmsTutorialRoute(visible, nav)(this, it) }
            }
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theRoleIsAskedForAfterTheAuditNoticeAndTheSmsIsWrittenOnceItIsGranted() {
        compose.onNode(hasSetTextAction() and hasText("手机号码")).performTextReplacement("13800138000")
        compose.onNode(hasSetTextAction() and hasText("短信内容")).performTextReplacement("明天见")
        // Below the fold of the test window: clicked through its semantics rather than a touch.
        compose.onNodeWithText("立即生成").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("同意并生成")
        compose.onNodeWithText("同意并生成").performClick()
        waitFor("需要设为默认短信应用")
        compose.onNodeWithText("继续").performClick()
        compose.waitForIdle()

        val roleRequest = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, roleRequest.intent.action)
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(roleRequest.intent, Activity.RESULT_OK, null) }

        waitFor("上次已写入 1/1 条短信")
        val rows = app.contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, arrayOf("address", "body"), null, null, null)!!
            .use { generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toList() }
        assertEquals(listOf("13800138000" to "明天见"), rows)
    }

    @Test
    fun theRulesAndTheTutorialOpenFromTheHeader() {
        fun backToTheForm() {
            compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("短信类型")
        }
        compose.onNodeWithText("规则").performClick()
        waitFor("短信生成规则")
        waitFor("不生成转账、汇款")
        backToTheForm()
        compose.onNodeWithText("教程").performClick()
        waitFor("短信生成教程")
        waitFor("正在播放")
        // Leaving releases the player, whose playback would keep the main looper busy.
        backToTheForm()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("正在播放").fetchSemanticsNodes().isEmpty() }
    }
}
