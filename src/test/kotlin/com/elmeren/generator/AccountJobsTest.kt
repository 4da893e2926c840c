package com.elmeren.generator

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.alipay.sdk.app.PayTask
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.BackendException
import com.elmeren.generator.data.UserSessionStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** The 个人中心 tab's jobs, driven from MainActivity: log-out, the membership centre, feedback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // a tall phone: scrolling hangs under the standard test dispatcher
class AccountJobsTest {
    @get:Rule
    val phone = AppDriver()
    private val compose = phone.compose

    private fun openPersonalInfo() {
        phone.tap("个人中心")
        phone.tap("游客登录")
        phone.waitFor("个人信息")
    }

    @Test
    fun logOutEndsTheSessionAndReturnsToTheLogin() {
        phone.launchSignedIn().use {
            val token = BackendApi.session(phone.app)!!
            openPersonalInfo()
            phone.tap("退出登录")
            phone.tap("确认退出")
            phone.waitFor("短信验证码")
            assertFalse(UserSessionStore.isLoggedIn(phone.app))
            val refused = runCatching { runBlocking { BackendApi.call("GET", "/me", token = token) } }.exceptionOrNull()
            assertEquals(401, (refused as BackendException).status)
        }
    }

    @Test
    fun theCentreShowsTheOfferAndAnUnpaidPurchaseGrantsNoMembership() {
        phone.launchSignedIn().use {
            phone.tap("个人中心")
            phone.tap("会员状态：未开通")
            listOf("永久会员", "年度会员", "月度会员", "¥198", "支付宝", "微信支付").forEach { phone.waitFor(it) }
            assertNull(PayTask.payer) // the stand-in answers unpaid
            phone.tap("立即开通 ¥68")
            compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == "支付未完成，会员未开通" }
            assertFalse(UserSessionStore.isVipMember(phone.app))
            compose.onNodeWithText("会员状态：未开通").assertExists()
        }
    }

    @Test
    fun feedbackIsSentAndTheSupportReplyShowsAsUnread() {
        phone.launchSignedIn().use {
            phone.tap("个人中心")
            phone.tap("问题反馈")
            phone.waitFor("图片 0/3")
            compose.onNode(hasSetTextAction()).performTextInput("导出的文件打不开")
            phone.tap("提交反馈")
            phone.waitFor("反馈已提交")
            phone.tap("知道了")
            postSupportReply(UserSessionStore.backendAccount(phone.app)!!, "已修复，请更新到最新版本")
            compose.onNodeWithContentDescription("返回").performClick()
            // The status poll asks again five minutes after the last ask.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
            compose.mainClock.advanceTimeBy(300_000)
            phone.waitFor("有新回复")
            phone.tap("问题反馈")
            phone.waitFor("已修复，请更新到最新版本")
        }
    }
}
