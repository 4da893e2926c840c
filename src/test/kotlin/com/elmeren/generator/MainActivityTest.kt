package com.elmeren.generator

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.data.StartupConsent
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.guestDeviceId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start as a launcher makes it: MainActivity asks for the consent, signs a guest in and shows the tabs. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, MainActivity::class.java.name)

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun phone() {
        newDevice(app)
        phone.PhoneStores.install()
    }

    @Test
    fun theConsentIsAskedOnceAndAGuestSignsInAgainstTheService() {
        ActivityScenario.launch<MainActivity>(launcher).use {
            compose.onNodeWithText("用户许可与隐私协议").assertExists()
            tap("同意并继续")
            // The login screen asks before it creates the guest account.
            waitFor("同意后，App 将使用Android ID 摘要创建或登录游客账号。")
            tap("同意并继续")
            waitFor("立即生成")
            assertEquals(UserSessionStore.LoginType.GUEST, UserSessionStore.lastLoginType(app))
        }
        // Started again, the app neither asks for the consent nor for a sign-in.
        ActivityScenario.launch<MainActivity>(launcher).use {
            compose.onNodeWithText("用户许可与隐私协议").assertDoesNotExist()
            waitFor("立即生成")
        }
    }

    @Test
    fun eachTabOpensItsOwnScreen() {
        StartupConsent.accept(app)
        runBlocking { UserSessionStore.signInGuest(app, guestDeviceId(app)!!) }
        ActivityScenario.launch<MainActivity>(launcher).use {
            // The SMS generation screen comes with the SMS generation files; until then only its tab is checked.
            val screens = listOf("通话备份" to "通话记录", "短信备份" to "本机短信档案", "个人中心" to "联系人生成记录",
                "短信生成" to null, "通话生成" to "立即生成")
            for ((tab, text) in screens) {
                tap(tab)
                text?.let(::waitFor)
                compose.onNode(hasText(tab) and isSelectable()).assertIsSelected()
            }
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(label: String) {
        waitFor(label)
        compose.onAllNodes(hasText(label) and hasClickAction()).onLast().performClick()
    }
}
