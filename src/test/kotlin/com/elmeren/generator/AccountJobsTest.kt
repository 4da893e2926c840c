/*
 * Robolectric tests that launch MainActivity through AppDriver with a guest already signed in and
 * tap through the personal centre by its visible labels. Each test checks the outcome on screen
 * and against UserSessionStore and BackendApi. Each runs inside launchSignedIn().use, so the
 * activity closes at its end. Tokens taken before log-out or deletion are replayed against /me to
 * show that the service now refuses them with 401. captchaOnScreen reads image challenges from the
 * drawn bitmap, and time-driven polling is moved forward on both the system clock and Compose's
 * test clock.
 */
package com.elmeren.generator

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.alipay.sdk.app.PayTask
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.guestDeviceId
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Base64
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import service.Accounts

/** The 个人中心 tab's jobs, driven from MainActivity: log-out, binding a phone, deletion, the membership centre, feedback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // a tall phone: scrolling hangs under the standard test dispatcher
class AccountJobsTest {
    @get:Rule
    val phone = AppDriver()
    private val compose = phone.compose

    /**
     * Reaches the personal info page through the 个人中心 tab and the 游客登录 row, the page where the
     * log-out, binding and deletion tests start.
     */
    private fun openPersonalInfo() {
        phone.tap("个人中心")
        phone.tap("游客登录")
        phone.waitFor("个人信息")
    }

    /** The image challenge's digits, read off the bitmap its Image draws (captureToImage times out here). */
    private fun captchaOnScreen(): String {
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("五位数字验证码"), true).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onNode(hasContentDescription("五位数字验证码"), true).fetchSemanticsNode()
        // Walks the node's modifiers and, through reflection, takes the first field typed as
        // Painter. The cast below takes that painter to be a BitmapPainter, whose private image
        // field holds the drawn bitmap.
        val painter = node.layoutInfo.getModifierInfo().map { it.modifier }.firstNotNullOf { modifier ->
            modifier.javaClass.declaredFields.find { Painter::class.java.isAssignableFrom(it.type) }?.apply { isAccessible = true }?.get(modifier)
        }
        val image = BitmapPainter::class.java.getDeclaredField("image").apply { isAccessible = true }.get(painter) as ImageBitmap
        // The bitmap is written as lossless PNG and Base64-encoded for captchaText.
        val png = ByteArrayOutputStream().also { image.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        return captchaText(Base64.getEncoder().encodeToString(png.toByteArray()))
    }

    @Test
    fun logOutEndsTheSessionAndReturnsToTheLogin() {
        phone.launchSignedIn().use {
            // The token is read before log-out so it can be replayed afterwards. A 401 then shows
            // that the service ended the session, and not only that the app forgot it.
            val token = BackendApi.session(phone.app)!!
            openPersonalInfo()
            phone.tap("退出登录")
            phone.tap("确认退出")
            phone.waitFor("短信验证码")
            assertFalse(UserSessionStore.isLoggedIn(phone.app))
            assertEquals(401, refused { BackendApi.call("GET", "/me", token = token) }.status)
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
            // The unpaid result shows only as this toast, so the test waits for its text before
            // checking that membership stayed off and the status row is unchanged.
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
            // The support reply is posted for this account after the feedback has gone, so only a
            // later status poll can find it.
            postSupportReply(UserSessionStore.backendAccount(phone.app)!!, "已修复，请更新到最新版本")
            compose.onNodeWithContentDescription("返回").performClick()
            // The status poll asks again five minutes after the last ask.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
            // The system clock and Compose's test clock both move on by 300 000 ms, five minutes,
            // so the wait has passed whichever clock the poll uses.
            compose.mainClock.advanceTimeBy(300_000)
            phone.waitFor("有新回复")
            phone.tap("问题反馈")
            phone.waitFor("已修复，请更新到最新版本")
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the challenge's bitmap keeps its pixels
    fun aGuestBindsAPhoneFromThePersonalInfoPage() {
        // A random eight-digit tail after 139 gives an eleven-digit number that is new on most
        // runs. For example, 13912345678 is masked to the hint 139****5678.
        val mobile = "139" + Random.nextInt(10_000_000, 99_999_999)
        val hint = "${mobile.take(3)}****${mobile.takeLast(4)}"
        phone.launchSignedIn().use {
            openPersonalInfo()
            phone.tap("手机号")
            compose.onNode(hasSetTextAction() and hasText("手机号")).performTextInput(mobile)
            phone.tap("获取验证码")
            compose.onNode(hasSetTextAction()).performTextInput(captchaOnScreen())
            phone.tap("发送验证码")
            // No SMS is sent: the dialog shows the code the service returned.
            phone.waitFor("本地测试验证码", substring = true)
            val shown = compose.onNode(hasText("本地测试验证码", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text]
            // The code is the part of the dialog's text after its first space. single() also
            // asserts that the node carries exactly one text.
            compose.onNode(hasSetTextAction() and hasText("短信验证码")).performTextInput(shown.single().text.substringAfter(" "))
            phone.tap("点击绑定")
            phone.waitFor("已绑定")
            phone.waitFor(hint)
            assertEquals(hint, UserSessionStore.getLoginLabel(phone.app))
            // The service's own profile is checked as well, which shows the binding reached the
            // service and not only the local label.
            val profile = runBlocking { BackendApi.call("GET", "/me", token = BackendApi.session(phone.app)) }
            assertEquals(hint, profile.getString("phone_hint"))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the challenge's bitmap keeps its pixels
    fun deletingTheAccountClosesItOnTheServiceAndReturnsToTheLogin() {
        phone.launchSignedIn().use {
            val token = BackendApi.session(phone.app)!!
            openPersonalInfo()
            phone.waitFor("绑定登录方式") // the page's last rows are placed once the profile has loaded
            phone.tap("注销账号")
            phone.waitFor("我已阅读并确认以上说明")
            compose.onNode(isToggleable()).performClick()
            phone.tap("继续")
            compose.onNode(hasSetTextAction()).performTextInput(captchaOnScreen())
            // The real DELETION_WAIT_SECONDS are slept, as moving the test clocks would not move
            // the service's clock.
            Thread.sleep(Accounts.DELETION_WAIT_SECONDS * 1000L) // the service counts the wait on its own clock
            phone.tap("确认注销")
            phone.waitFor("短信验证码")
            assertFalse(UserSessionStore.isLoggedIn(phone.app))
            assertEquals(401, refused { BackendApi.call("GET", "/me", token = token) }.status)
            // A new guest sign-in with the same device id is refused with ACCOUNT_CLOSED, so the
            // deletion also holds for the device's guest account.
            assertEquals("ACCOUNT_CLOSED", refused { UserSessionStore.signInGuest(phone.app, guestDeviceId(phone.app)!!) }.code)
        }
    }
}
