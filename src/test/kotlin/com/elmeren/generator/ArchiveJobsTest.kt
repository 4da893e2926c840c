package com.elmeren.generator

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.database.sqlite.SQLiteDatabase
import android.os.Process
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Telephony
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.elmeren.generator.data.ArchiveRuntime
import com.elmeren.generator.data.ContactArchiveRuntime
import com.elmeren.generator.data.ContactArchiveStore
import com.elmeren.generator.data.SmsBackupStore
import com.elmeren.generator.data.SmsHelper
import com.elmeren.generator.ui.screens.addToAddressBook
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowRoleManager

/** The 短信生成 and 短信备份 tabs' jobs and the contact archive reached from 通话备份, driven from MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ArchiveJobsTest {
    // Coroutines of the screens resume on the main thread, as on a phone, not where their IO ended.
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val phone = AppDriver(compose)
    private val app = phone.app

    @Before
    fun freshArchives() {
        // Both archives cache their rows per process; each test starts from its own empty ones.
        ArchiveRuntime.imported = null
        ContactArchiveRuntime.current = null
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS)
    }

    /** Taps the button with this label, below the fold or not, through its click action. */
    private fun press(label: String) {
        phone.waitFor(label)
        compose.onAllNodes(hasText(label) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The user grants the default-SMS role that the app has just asked for. */
    private fun ActivityScenario<MainActivity>.grantSmsRole() {
        compose.waitForIdle()
        onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
            ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
    }

    private fun smsOnPhone(): List<Pair<String, String>> =
        app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("address", "body"), null, null, null)!!
            .use { generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toList() }

    /** Two messages on the phone, written by its SMS app, which this app is not. */
    private fun phoneWithTwoMessages() {
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
        SmsHelper.insertSms(app, "10690000", "验证码 4321", 1_700_000_000_000, isIncoming = true, sendSuccess = true)
        SmsHelper.insertSms(app, "13800138000", "明天见", 1_700_000_100_000, isIncoming = false, sendSuccess = true)
        ShadowRoleManager.removeRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
    }

    @Test
    fun anSmsIsGeneratedForATypedNumberOnceTheAuditNoticeIsAcceptedAndTheRoleGranted() {
        phone.launchSignedIn().use { app ->
            phone.tap("短信生成")
            phone.waitFor("短信内容")
            compose.onNode(hasSetTextAction() and hasText("手机号码")).performTextReplacement("13800138000")
            compose.onNode(hasSetTextAction() and hasText("短信内容")).performTextReplacement("明天见")
            press("立即生成")
            phone.tap("同意并生成")
            phone.waitFor("需要设为默认短信应用")
            phone.tap("继续")
            app.grantSmsRole()
            phone.waitFor("上次已写入 1/1 条短信", substring = true)
        }
        assertEquals(listOf("13800138000" to "明天见"), smsOnPhone())
    }

    @Test
    fun thePhonesSmsAreImportedEncryptedAndOnlyOnce() {
        phoneWithTwoMessages()
        phone.launchSignedIn().use {
            phone.tap("短信备份")
            press("导入短信")
            phone.waitFor("手机里有 2 条短信", substring = true)
            press("导入到本机档案")
            phone.waitFor("新增 2 条", substring = true)
            val archive = File(app.noBackupFilesDir, "sms_archive.sqlite").readBytes().toString(Charsets.ISO_8859_1)
            assertFalse(String("明天见".toByteArray(), Charsets.ISO_8859_1) in archive)
            assertFalse("10690000" in archive)
            press("再次导入")
            phone.waitFor("新增 0 条", substring = true)
            phone.waitFor("重复的 2 条已跳过", substring = true)
        }
    }

    @Test
    fun theSearchedSmsAreSelectedAndTheirSnapshotSavedBehindTheTrial() {
        phoneWithTwoMessages()
        SmsBackupStore(app).import { _, _ -> }
        phone.launchSignedIn().use {
            phone.tap("短信备份")
            press("备份短信")
            phone.waitFor("共 2 条短信", substring = true)
            compose.onNode(hasSetTextAction()).performTextInput("验证码")
            phone.waitFor("找到 1 条 · 已选 0 条", substring = true)
            // Select-all picks only what the search shows.
            press("全选")
            press("保存备份（已选 1 条）")
            phone.waitFor("备份详情")
            phone.waitFor("共 1 条短信", substring = true)
        }
        assertEquals(listOf(1), SmsBackupStore(app).overview().second.map { it.count })
    }

    @Test
    fun aSnapshotIsRestoredAsDefaultSmsAppWritingOnlyTheMissingMessages() {
        phoneWithTwoMessages()
        SmsBackupStore(app).apply { import { _, _ -> } }.run { createSnapshot(list().map { it.key }.toSet()) }
        // The user has since deleted one message from the phone.
        SQLiteDatabase.openDatabase(app.getDatabasePath("mmssms.db").path, null, SQLiteDatabase.OPEN_READWRITE)
            .use { it.delete("sms", "body=?", arrayOf("明天见")) }
        phone.launchSignedIn().use { scenario ->
            phone.tap("短信备份")
            press("还原短信")
            press("备份 #001")
            press("还原到手机")
            press("还原")
            phone.tap("继续")
            scenario.grantSmsRole()
            phone.waitFor("还原 1 条，已存在 1 条", substring = true)
        }
        assertEquals(listOf("明天见", "验证码 4321"), smsOnPhone().map { it.second }.sorted())
    }

    @Test
    fun aSelectionOfContactsIsBackedUpAndRestoredAddingOnlyTheMissingOnes() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        app.addToAddressBook("李四", Phone.CONTENT_ITEM_TYPE to "+86 138 0013 8000")
        app.addToAddressBook("王五", Email.CONTENT_ITEM_TYPE to "wang@example.com")
        app.addToAddressBook("赵六", Phone.CONTENT_ITEM_TYPE to "137 0000 0000")
        ContactArchiveStore(app).import { _, _ -> }
        phone.launchSignedIn().use {
            phone.tap("通话备份")
            press("备份通讯录")
            phone.waitFor("显示 3 位 · 已选 0 位")
            press("李四")
            press("王五")
            press("备份已选 2 位")
            phone.waitFor("备份 #001")
            // 王五 has left the address book since; 李四 is still there.
            app.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id=2", null)
            press("备份 #001")
            press("还原已选 2 位")
            press("确定")
            phone.waitFor("检查 2 个联系人，恢复 1，跳过 1，失败 0")
            phone.waitFor("已存在 1")
        }
        assertEquals(3, app.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)!!.use { it.count })
    }
}
