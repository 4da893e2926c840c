/*
 * Writes call log rows through CallLogHelper into the stub phone stores and composes the call
 * history tab's list, summary and detail routes in a NavHost. Each test waits for text to appear,
 * because the log is read off the main thread. One test checks that the 30-day summary leaves out
 * an older call. The other checks that deleting a number from the system first asks for write
 * access and then removes the rows. The two 张三 rows, written as 13800138000 and +8613800138000,
 * are listed as a single "来电 · 共 2 次" entry.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.data.CallHistoryRepository
import com.elmeren.generator.data.CallLogHelper
import com.elmeren.generator.data.callHistoryDate
import com.elmeren.generator.data.recentCallStart
import com.elmeren.generator.ui.CallHistoryDetailRoute
import com.elmeren.generator.ui.CallHistoryRoute
import com.elmeren.generator.ui.CallHistorySummaryRoute
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen, so that every card of a page is composed.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class CallHistoryScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // Coroutines resume on the test's main thread, as on the phone's main dispatcher, not on the
    // thread that ends a withContext (the rule's default): a Toast needs a Looper.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())
    /**
     * Taken once, so the rows written and the dates checked all derive from the same instant.
     */
    private val now = System.currentTimeMillis()

    @get:Rule
    val rules: RuleChain = hosted(compose)

    @Before
    fun installPhone() {
        phone.PhoneStores.install()
        // Both permissions are granted up front; the deletion test takes write access away again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)
        // Two calls of one number, written in two forms, and one call of another.
        write("13800138000", "张三", incoming = true, answered = true, ago = 3_600_000)
        // The same number in +86 form, 2 h ago; the rows are 1, 2 and 3 h old.
        write("+8613800138000", "张三", incoming = true, answered = false, ago = 7_200_000)
        write("13900139000", "李四", incoming = false, answered = true, ago = 10_800_000)
    }

    private fun write(number: String, name: String, incoming: Boolean, answered: Boolean, ago: Long) =
        CallLogHelper.insertCallRecord(app, number, name, incoming, answered, now - ago, 95, 0)

    /** The tab as the graph joins it: list, summary and detail routes. */
    private fun showTab() {
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "call_history") {
                // Each route object is invoked with the composable scope and the back stack entry,
                // as the app's graph does.
                composable("call_history") { CallHistoryRoute(nav)(this, it) }
                composable("call_history_summary") { CallHistorySummaryRoute(nav)(this, it) }
                // The detail route's id is declared as a Long argument, as the detail screen reads
                // it.
                composable("call_history_detail/{id}", listOf(navArgument("id") { type = NavType.LongType })) {
                    CallHistoryDetailRoute(nav)(this, it)
                }
            }
        }
    }

    /** The call log is read off the main thread, which the compose rule does not wait for. */
    private fun waitFor(shown: String, gone: String? = null) = compose.waitUntil(10_000) {
        // Polls for up to 10 s until the shown text exists and, if a gone text is given, that text
        // no longer exists; on timeout waitUntil throws.
        compose.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() &&
            (gone == null || compose.onAllNodesWithText(gone).fetchSemanticsNodes().isEmpty())
    }

    private fun openZhangSan() {
        showTab()
        // The one entry that groups both 张三 calls.
        waitFor("来电 · 共 2 次")
        compose.onNodeWithText("来电 · 共 2 次").performClick()
        waitFor("删除该号码的通话记录")
        compose.onNodeWithText("删除该号码的通话记录").performClick()
    }

    @Test
    fun summaryLeavesOutCallsBefore30Days() {
        // One millisecond before the start of the 30-day window, so this call must be left out.
        val old = recentCallStart(now) - 1
        CallLogHelper.insertCallRecord(app, "13700137000", "王五", true, true, old, 95, 0)
        showTab()
        waitFor("30 天统计")
        compose.onNodeWithText("30 天统计").performClick()
        // Waiting for the recent call's date shows that the summary has loaded before its absence
        // is checked.
        waitFor(callHistoryDate(now - 3_600_000, "yyyy.MM.dd"))
        compose.onNodeWithText(callHistoryDate(old, "yyyy.MM.dd")).assertDoesNotExist()
    }

    @Test
    fun deleteFromSystemAsksForWriteAccessThenRemovesTheCallLogRows() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALL_LOG)
        openZhangSan()
        compose.onNodeWithText("从系统删除").performClick()
        // Without write access, a dialog names the permission that is needed.
        compose.onNodeWithText("写入通话记录权限").assertExists()
        compose.onNodeWithText("取消").performClick()
        // Cancelling deletes nothing: all three rows remain.
        assertEquals(3, CallHistoryRepository(app).read().size)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG)
        compose.onNodeWithText("删除该号码的通话记录").performClick()
        compose.onNodeWithText("从系统删除").performClick()
        // Waits until the list shows only 李四's outgoing entry.
        waitFor("去电 · 共 1 次", gone = "来电 · 共 2 次")
        // Both 张三 rows are gone, including the one in +86 form.
        assertEquals(listOf("李四"), CallHistoryRepository(app).read().map { it.name })
    }
}
