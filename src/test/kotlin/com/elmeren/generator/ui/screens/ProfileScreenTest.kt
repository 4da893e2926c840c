/*
 * Renders ProfileScreen for a newly signed-in guest over a NavHostController whose graph holds
 * every route the profile links to. The tests check the shown text, the routes its entries
 * navigate to, the review-mode layout, and the support WeChat entry's clipboard and toast.
 */
package com.elmeren.generator.ui.screens

import android.app.Application
import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.guestDeviceId
import com.elmeren.generator.newDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The profile tab: the signed-in user, the membership card, and its entries. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Every route the tested entries lead to must be in the graph for navigation to reach it; each
     * destination is empty because only the route is checked.
     */
    private val nav = NavHostController(app).apply {
        navigatorProvider.addNavigator(ComposeNavigator())
        graph = createGraph(startDestination = "profile") {
            listOf("profile", "personal_info", "membership_center", "generated_contacts").forEach { composable(it) {} }
        }
    }

    @get:Rule
    val rules: RuleChain = hosted(compose)

    @Before
    fun signIn() {
        newDevice(app)
        runBlocking { UserSessionStore.signInGuest(app, guestDeviceId(app)!!) }
    }

    private fun open(reviewMode: Boolean = false) = compose.setContent {
        // kefu_service is the support WeChat id the clipboard test expects, and
        // feedbackUnreadCount 2 makes the new-reply marker appear.
        ProfileScreen(nav, reviewMode, "kefu_service", {}, {}, 0, 0, feedbackUnreadCount = 2)
    }

    @Test
    fun theProfileShowsTheUserAndMembershipAndOpensItsEntries() {
        open()
        compose.onNodeWithText("游客登录").assertExists()
        // The user id line is built from displayUserId, so the expected text follows whatever id
        // the guest got.
        compose.onNodeWithText("用户ID：${UserSessionStore.displayUserId(app)}").assertExists()
        compose.onNodeWithText("有新回复").assertExists()
        // performScrollTo brings entries below the first screen into view so they can be clicked.
        compose.onNodeWithText("会员状态：未开通").performScrollTo().performClick()
        assertEquals("membership_center", nav.currentDestination?.route)
        compose.onNodeWithText("联系人生成记录").performScrollTo().performClick()
        assertEquals("generated_contacts", nav.currentDestination?.route)
    }

    @Test
    fun reviewModeLeavesTheMembershipCardOut() {
        open(reviewMode = true)
        compose.onNodeWithText("游客登录").assertExists()
        // Review mode hides the membership benefits card while the rest of the profile still
        // shows.
        compose.onNodeWithText("高级会员权益").assertDoesNotExist()
    }

    @Test
    fun supportWechatCopiesTheIdAndSaysWechatDidNotOpen() {
        open()
        compose.onNodeWithText("客服微信").performScrollTo().performClick()
        // The click must set primaryClip; the non-null assertions fail the test otherwise.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("kefu_service", clip.getItemAt(0).text.toString())
        // The toast reports both the copied id and that WeChat did not open.
        assertEquals("已复制客服微信号 kefu_service，未能打开微信", ShadowToast.getTextOfLatestToast())
    }
}
