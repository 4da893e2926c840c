/*
 * Drives MainActivity through every legal link a user can reach and checks that each one opens on
 * its own document's text with no progress indicator. The consent dialog's two links are read
 * first, before anything is accepted. The consent and then the guest login prompt are accepted.
 * The 个人中心 tab's four links follow, each followed by 返回, and the membership status screen's
 * agreement link comes last.
 */
package com.elmeren.generator

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.elmeren.generator.data.LegalDocuments
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The legal documents, read from MainActivity: the consent's two, the 个人中心 tab's four and the membership agreement. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LegalJobsTest {
    @get:Rule
    val phone = AppDriver()
    private val compose = phone.compose

    /** Opens the link's document: its own text shows, and no spinner. */
    private fun read(link: String, document: String) {
        phone.tap(link)
        // The awaited text comes from LegalDocuments itself, so the check follows the document's
        // content wherever it is kept.
        phone.waitFor(LegalDocuments.load(phone.app, document))
        // Counting progress nodes right after the text appears requires the document to be shown
        // at once, not after a loading spinner.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertCountEquals(0)
    }

    @Test
    fun everyDocumentOpensWithItsOwnTextAtOnce() {
        phone.launch().use {
            read("《用户许可》", LegalDocuments.USER_AGREEMENT)
            compose.onNodeWithContentDescription("返回").performClick()
            read("《隐私协议》", LegalDocuments.PRIVACY_POLICY)
            compose.onNodeWithContentDescription("返回").performClick()
            phone.tap("同意并继续")
            phone.waitFor("同意后，App 将使用Android ID 摘要创建或登录游客账号。")
            phone.tap("同意并继续")
            phone.tap("个人中心")
            listOf(
                "隐私协议" to LegalDocuments.PRIVACY_POLICY, "用户许可" to LegalDocuments.USER_AGREEMENT,
                "个人信息清单" to LegalDocuments.PERSONAL_INFORMATION_INVENTORY, "SDK 共享清单" to LegalDocuments.SDK_SHARING_INVENTORY,
            ).forEach { (link, document) ->
                read(link, document)
                compose.onNodeWithContentDescription("返回").performClick()
            }
            phone.tap("会员状态：未开通")
            read("《会员服务协议》", LegalDocuments.MEMBERSHIP_AGREEMENT)
        }
    }
}
