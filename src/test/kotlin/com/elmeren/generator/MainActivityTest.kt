package com.elmeren.generator

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import com.elmeren.generator.data.UserSessionStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start as a launcher makes it: MainActivity asks for the consent, signs a guest in and shows the tabs. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val phone = AppDriver()
    private val compose = phone.compose

    @Test
    fun theConsentIsAskedOnceAndAGuestSignsInAgainstTheService() {
        phone.launch().use {
            compose.onNodeWithText("用户许可与隐私协议").assertExists()
            phone.tap("同意并继续")
            // The login screen asks before it creates the guest account.
            phone.waitFor("同意后，App 将使用Android ID 摘要创建或登录游客账号。")
            phone.tap("同意并继续")
            phone.waitFor("立即生成")
            assertEquals(UserSessionStore.LoginType.GUEST, UserSessionStore.lastLoginType(phone.app))
        }
        // Started again, the app neither asks for the consent nor for a sign-in.
        phone.launch().use {
            compose.onNodeWithText("用户许可与隐私协议").assertDoesNotExist()
            phone.waitFor("立即生成")
        }
    }

    @Test
    fun eachTabOpensItsOwnScreen() {
        phone.launchSignedIn().use {
            val screens = listOf("通话备份" to "通话记录", "短信备份" to "本机短信档案", "个人中心" to "联系人生成记录",
                "短信生成" to "短信内容", "通话生成" to "立即生成")
            for ((tab, text) in screens) {
                phone.tap(tab)
                phone.waitFor(text)
                compose.onNode(hasText(tab) and isSelectable()).assertIsSelected()
            }
        }
    }
}
