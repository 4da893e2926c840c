/*
 * Tests the SMS archive flow through the app's own route composables in a NavHost. The import
 * screen asks for READ_SMS and copies the phone's messages into the local archive only once that
 * permission is granted. Setup writes two messages to the SMS provider while holding the SMS role,
 * drops the role, and empties the cached archive list. answerPermission catches the permission
 * request Activity the screen starts and feeds back a granted or denied result as the platform
 * would.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.os.Process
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
import com.elmeren.generator.data.ArchiveRuntime
import com.elmeren.generator.data.SmsBackupStore
import com.elmeren.generator.data.SmsHelper
import com.elmeren.generator.ui.SmsArchiveDetailRoute
import com.elmeren.generator.ui.SmsArchiveImportRoute
import com.elmeren.generator.ui.SmsArchiveRestoreRoute
import com.elmeren.generator.ui.SmsArchiveSelectRoute
import com.elmeren.generator.ui.SmsBackupRoute
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class SmsArchiveScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // Coroutines of the screen resume on the main thread, as on a phone, not where their IO ended.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = hosted(compose)

    @Before
    fun phoneWithTwoMessages() {
        phone.PhoneStores.install()
        // Written as the default SMS app, which the app then stops being.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
        // The two messages, one received and one sent, are what a granted import later reports as
        // 2 new entries.
        SmsHelper.insertSms(app, "10690000", "验证码 4321", 1_700_000_000_000, isIncoming = true, sendSuccess = true)
        SmsHelper.insertSms(app, "13800138000", "明天见", 1_700_000_100_000, isIncoming = false, sendSuccess = true)
        ShadowRoleManager.removeRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
        // The archive's list is cached per process; each test starts from its own empty archive.
        ArchiveRuntime.imported = null
    }

    /** The SMS tab's routes, registered as the app's graph registers them. */
    private fun show(start: String) = compose.setContent {
        // Each route object is invoked with the composable's scope and back-stack entry, so it
        // reads its own arguments, such as the detail id.
        val nav = rememberNavController()
        NavHost(nav, start) {
            composable("sms_backup") { SmsBackupRoute(nav)(this, it) }
            composable("sms_archive_import") { SmsArchiveImportRoute(nav)(this, it) }
            composable("sms_archive_select") { SmsArchiveSelectRoute(nav)(this, it) }
            composable("sms_archive_restore") { SmsArchiveRestoreRoute(nav)(this, it) }
            // The detail route takes its id as a Long argument.
            composable("sms_archive_detail/{id}", listOf(navArgument("id") { type = NavType.LongType })) {
                SmsArchiveDetailRoute(nav)(this, it)
            }
        }
    }

    /**
     * Matches by substring because status lines can carry more text around the awaited words; it
     * times out after five seconds.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun importWaitsForTheReadPermissionAndResumesWhenGranted() {
        show("sms_archive_import")
        waitFor("导入到本机档案")
        // Import takes two clicks, the import button and then continue, and the second starts the
        // permission request.
        compose.onNodeWithText("导入到本机档案").performClick()
        compose.onNodeWithText("继续").performClick()
        // On denial the screen says reading SMS was not authorised, and the archive stays empty.
        answerPermission(granted = false)
        waitFor("未授权读取短信。")
        // The overview's first value stays 0 because nothing was imported.
        assertEquals(0, SmsBackupStore(app).overview().first)

        // A second attempt repeats the same request, and granting it lets the import add both
        // messages.
        compose.onNodeWithText("导入到本机档案").performClick()
        compose.onNodeWithText("继续").performClick()
        answerPermission(granted = true)
        waitFor("新增 2 条")
    }

    /** Answers the system's permission request as the user would. */
    private fun answerPermission(granted: Boolean) {
        // Waits until the click has started the request Activity, so that
        // nextStartedActivityForResult finds it.
        compose.waitForIdle()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        // The request must ask for READ_SMS and nothing else.
        assertEquals(listOf(Manifest.permission.READ_SMS), request.intent.getStringArrayExtra(PERMISSION_NAMES)!!.toList())
        // The permission is granted in the shadow before the result arrives, so any later
        // permission check by the screen agrees with the answer.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PERMISSION_NAMES, arrayOf(Manifest.permission.READ_SMS)).putExtra(PERMISSION_RESULTS, intArrayOf(result))
        // receiveResult routes the answer to the launcher that started the request, and it runs on
        // the UI thread as a real result delivery would.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, answer) }
    }

    private companion object {
        /**
         * These are the extra keys under which the permission request intent lists its permissions
         * and its result returns one grant code per permission, in the same order.
         */
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
