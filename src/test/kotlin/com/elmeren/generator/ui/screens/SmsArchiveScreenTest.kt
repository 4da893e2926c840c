package com.elmeren.generator.ui.screens

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Process
import android.provider.Telephony
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.data.ArchiveRuntime
import com.elmeren.generator.data.SmsBackupStore
import com.elmeren.generator.data.SmsHelper
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.guestDeviceId
import com.elmeren.generator.newDevice
import com.elmeren.generator.ui.SmsArchiveDetailRoute
import com.elmeren.generator.ui.SmsArchiveImportRoute
import com.elmeren.generator.ui.SmsArchiveRestoreRoute
import com.elmeren.generator.ui.SmsArchiveSelectRoute
import com.elmeren.generator.ui.SmsBackupRoute
import com.elmeren.generator.ui.components.PermissionPurpose
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class SmsArchiveScreenTest {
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
                base.evaluate()
            }
        }
    }.around(compose)

    @Before
    fun phoneWithTwoMessages() {
        phone.PhoneStores.install()
        // Written as the default SMS app, which the app then stops being.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
        SmsHelper.insertSms(app, "10690000", "验证码 4321", 1_700_000_000_000, isIncoming = true, sendSuccess = true)
        SmsHelper.insertSms(app, "13800138000", "明天见", 1_700_000_100_000, isIncoming = false, sendSuccess = true)
        ShadowRoleManager.removeRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
        // The archive's list is cached per process; each test starts from its own empty archive.
        ArchiveRuntime.imported = null
    }

    /** A guest signed in on a new device, with the SMS imported into the archive: what the trial gate needs. */
    private fun signedInWithArchive(): SmsBackupStore {
        newDevice(app)
        runBlocking { UserSessionStore.signInGuest(app, guestDeviceId(app)!!) }
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        return SmsBackupStore(app).apply { import { _, _ -> } }
    }

    /** The SMS tab's routes, registered as the app's graph registers them. */
    private fun show(start: String) = compose.setContent {
        val nav = rememberNavController()
        NavHost(nav, start) {
            composable("sms_backup") { SmsBackupRoute(nav)(this, it) }
            composable("sms_archive_import") { SmsArchiveImportRoute(nav)(this, it) }
            composable("sms_archive_select") { SmsArchiveSelectRoute(nav)(this, it) }
            composable("sms_archive_restore") { SmsArchiveRestoreRoute(nav)(this, it) }
            composable("sms_archive_detail/{id}", listOf(navArgument("id") { type = NavType.LongType })) {
                SmsArchiveDetailRoute(nav)(this, it)
            }
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun importStoresThePhonesSmsEncryptedAndOnlyOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        show("sms_backup")
        waitFor("导入短信")
        compose.onNodeWithText("导入短信").performClick()
        waitFor("手机里有 2 条短信")
        compose.onNodeWithText("导入到本机档案").performClick()
        waitFor("新增 2 条")

        val archive = File(app.noBackupFilesDir, "sms_archive.sqlite").readBytes().toString(Charsets.ISO_8859_1)
        assertFalse(String("明天见".toByteArray(), Charsets.ISO_8859_1) in archive)
        assertFalse("10690000" in archive)

        compose.onNodeWithText("再次导入").performClick()
        waitFor("新增 0 条")
        compose.onNodeWithText("重复的 2 条已跳过").assertExists()
    }

    @Test
    fun importWaitsForTheReadPermissionAndResumesWhenGranted() {
        show("sms_archive_import")
        waitFor("导入到本机档案")
        compose.onNodeWithText("导入到本机档案").performClick()
        compose.onNodeWithText("继续").performClick()
        answerPermission(granted = false)
        waitFor("未授权读取短信。")
        assertEquals(0, SmsBackupStore(app).overview().first)

        compose.onNodeWithText("导入到本机档案").performClick()
        compose.onNodeWithText("继续").performClick()
        answerPermission(granted = true)
        waitFor("新增 2 条")
    }

    @Test
    fun searchSelectsTheMatchesAndTheirSnapshotIsSavedBehindTheTrial() {
        val store = signedInWithArchive()
        show("sms_backup")
        waitFor("备份短信")
        compose.onNodeWithText("备份短信").performClick()
        waitFor("共 2 条短信")
        compose.onNode(hasSetTextAction()).performTextInput("验证码")
        waitFor("找到 1 条 · 已选 0 条")
        // Select-all picks only what the search shows.
        compose.onNodeWithText("全选").performClick()
        compose.onNodeWithText("保存备份（已选 1 条）").performClick()

        waitFor("备份详情")
        waitFor("共 1 条短信")
        assertEquals(listOf(1), store.overview().second.map { it.count })
    }

    @Test
    fun restoreAsDefaultSmsAppWritesOnlyTheMissingMessages() {
        val store = signedInWithArchive()
        store.createSnapshot(store.list().map { it.key }.toSet())
        // The user has since deleted one message from the phone.
        SQLiteDatabase.openDatabase(app.getDatabasePath("mmssms.db").path, null, SQLiteDatabase.OPEN_READWRITE)
            .use { it.delete("sms", "body=?", arrayOf("明天见")) }
        show("sms_backup")
        waitFor("还原短信")
        compose.onNodeWithText("还原短信").performClick()
        waitFor("备份 #001")
        compose.onNodeWithText("备份 #001").performClick()
        waitFor("共 2 条短信")
        compose.onNodeWithText("还原到手机").performClick()
        compose.onNodeWithText("还原").performClick()

        // Not the default SMS app: the role is explained and asked for; the user grants it.
        waitFor(PermissionPurpose.SMS_RESTORE_ROLE.title)
        compose.onNodeWithText("继续").performClick()
        compose.waitForIdle()
        val roleRequest = shadowOf(compose.activity).nextStartedActivityForResult
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(roleRequest.intent, Activity.RESULT_OK, null) }

        waitFor("还原 1 条，已存在 1 条")
        compose.onNodeWithText("恢复原短信应用").assertExists()
        val bodies = app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf(Telephony.Sms.BODY), null, null, null)!!
            .use { rows -> buildList { while (rows.moveToNext()) add(rows.getString(0)) } }
        assertEquals(listOf("明天见", "验证码 4321"), bodies.sorted())
    }

    /** Answers the system's permission request as the user would. */
    private fun answerPermission(granted: Boolean) {
        compose.waitForIdle()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(listOf(Manifest.permission.READ_SMS), request.intent.getStringArrayExtra(PERMISSION_NAMES)!!.toList())
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PERMISSION_NAMES, arrayOf(Manifest.permission.READ_SMS)).putExtra(PERMISSION_RESULTS, intArrayOf(result))
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, answer) }
    }

    private companion object {
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
