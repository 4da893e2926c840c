/*
 * Robolectric tests of the SMS generator, SMS backup and contact archive, each driving
 * MainActivity through AppDriver. After each flow, the test reads the SMS provider, the archive
 * file or the contacts provider directly to check what was written. Before each test, both
 * archives' per-process caches are cleared and the SMS role is made available. The tests seed the
 * providers, run import, backup and restore by their labels, and change the phone between backup
 * and restore. That change shows that restore adds only what is missing.
 */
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
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.elmeren.generator.data.ArchiveRuntime
import com.elmeren.generator.data.ContactArchiveRuntime
import com.elmeren.generator.data.OfficialServiceSmsAddresses.VIRTUAL_SMS_DISCLAIMER_SUFFIX
import com.elmeren.generator.data.SmsHelper
import com.elmeren.generator.ui.screens.addToAddressBook
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowRoleManager

/** The 短信生成 and 短信备份 tabs' jobs and the contact archive reached from 通话备份, driven from MainActivity. */
// A tall screen, so that the whole SMS form is composed.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class ArchiveJobsTest {
    @get:Rule
    val phone = AppDriver()
    private val compose = phone.compose
    private val app = phone.app

    @Before
    fun freshArchives() {
        // Both archives cache their rows per process; each test starts from its own empty ones.
        ArchiveRuntime.imported = null
        ContactArchiveRuntime.current = null
        // The SMS role is registered as available so that the app's request for it can be made and
        // then answered in grantSmsRole.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS)
    }

    /** The user grants the default-SMS role that the app has just asked for. */
    private fun ActivityScenario<MainActivity>.grantSmsRole() {
        compose.waitForIdle()
        onActivity {
            // Takes the next activity the app started for a result and checks that it is the role
            // request. It then makes the app the SMS role holder and answers RESULT_OK, as a user
            // accepting the system dialog would.
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
            ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
    }

    /** Box, address, body and time of every SMS on the phone, in writing order. */
    private fun smsOnPhone(): List<List<Any>> =
        app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("type", "address", "body", "date"), null, null, "_id")!!
            .use { generateSequence { if (it.moveToNext()) listOf(it.getInt(0), it.getString(1), it.getString(2), it.getLong(3)) else null }.toList() }

    @Test
    fun smsAreWrittenInTheirBoxesAtThePickedTimeOnceTheAuditNoticeIsAcceptedAndTheRoleGranted() {
        phone.launchSignedIn().use { scenario ->
            phone.tap("短信生成")
            phone.waitFor("短信内容")
            compose.onNode(hasSetTextAction() and hasText("手机号码")).performTextReplacement("13800138000")
            // Money in the body: the message gets the disclaimer.
            compose.onNode(hasSetTextAction() and hasText("短信内容")).performTextReplacement("借你的500元明天还")
            // The range is taken before generating, so the written date can be checked to fall
            // inside it.
            val picked = phone.pickTimeAYearBack()
            phone.tap("立即生成")
            phone.tap("同意并生成")
            phone.waitFor("需要设为默认短信应用")
            phone.tap("继续")
            scenario.grantSmsRole()
            phone.waitFor("上次已写入 1/1 条短信", substring = true)
            // A sent one next: neither the notice nor the role is asked for again.
            phone.tap("发送")
            phone.tap("立即生成")
            // Only the row count is awaited. Both rows must then share number, body with the
            // disclaimer appended and date, one in the inbox and one sent.
            compose.waitUntil(30_000) { smsOnPhone().size == 2 }
            // The first row's date is expected on both rows, so the second message, made without a
            // new pick, keeps the same time.
            val date = smsOnPhone().first()[3] as Long
            assertTrue(date in picked)
            val boxes = listOf(Telephony.Sms.MESSAGE_TYPE_INBOX, Telephony.Sms.MESSAGE_TYPE_SENT)
            assertEquals(boxes.map { listOf(it, "13800138000", "借你的500元明天还$VIRTUAL_SMS_DISCLAIMER_SUFFIX", date) }, smsOnPhone())
        }
    }

    @Test
    fun thePhonesSmsAreImportedEncryptedSavedBehindTheTrialAndRestoredWritingOnlyTheMissingOnes() {
        // Two messages on the phone, written by its SMS app, which this app is not.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
        // Writing needs the SMS role, so the role is held only while seeding and then taken back,
        // which leaves the app without it at import time.
        SmsHelper.insertSms(app, "10690000", "验证码 4321", 1_700_000_000_000, isIncoming = true, sendSuccess = true)
        SmsHelper.insertSms(app, "13800138000", "明天见", 1_700_000_100_000, isIncoming = false, sendSuccess = true)
        ShadowRoleManager.removeRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        phone.launchSignedIn().use { scenario ->
            phone.tap("短信备份")
            phone.tap("导入短信")
            phone.waitFor("手机里有 2 条短信", substring = true)
            phone.tap("导入到本机档案")
            phone.waitFor("新增 2 条", substring = true)
            // Decoding the bytes as ISO-8859-1 maps each byte to one char, so a plainly stored
            // UTF-8 body or number would show up as a substring. Neither does.
            val archive = File(app.noBackupFilesDir, "sms_archive.sqlite").readBytes().toString(Charsets.ISO_8859_1)
            assertFalse(String("明天见".toByteArray(), Charsets.ISO_8859_1) in archive)
            assertFalse("10690000" in archive)

            phone.tap("选择短信保存备份")
            phone.waitFor("共 2 条短信", substring = true)
            compose.onNode(hasSetTextAction()).performTextInput("验证码")
            // Select-all picks only what the search shows.
            phone.tap("全选")
            phone.waitFor("保存备份（已选 1 条）")
            // Clearing the search shows both messages again, and 全选 then selects both.
            compose.onNode(hasSetTextAction()).performTextReplacement("")
            phone.tap("全选")
            phone.tap("保存备份（已选 2 条）")
            phone.waitFor("备份详情")

            // The user has since deleted one message from the phone.
            SQLiteDatabase.openDatabase(app.getDatabasePath("mmssms.db").path, null, SQLiteDatabase.OPEN_READWRITE)
                .use { it.delete("sms", "body=?", arrayOf("明天见")) }
            // The role was never granted in this test, so restore asks for it. The summary then
            // counts one restored and one already present.
            phone.tap("还原到手机")
            phone.tap("还原")
            phone.tap("继续")
            scenario.grantSmsRole()
            phone.waitFor("还原 1 条，已存在 1 条", substring = true)
            // The label 恢复原短信应用 is awaited once the restore has finished.
            phone.waitFor("恢复原短信应用")
        }
        // Checked after the activity has closed: the deleted message is back and the other one is
        // not doubled, two rows in all.
        assertEquals(listOf("明天见", "验证码 4321"), smsOnPhone().map { it[2] as String }.sorted())
    }

    @Test
    fun contactsAreImportedBackedUpAndRestoredAddingOnlyTheMissingOne() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // Three raw contacts are seeded, one with only an email, and the import reads all three.
        app.addToAddressBook("李四", Phone.CONTENT_ITEM_TYPE to "+86 138 0013 8000")
        app.addToAddressBook("王五", Email.CONTENT_ITEM_TYPE to "wang@example.com")
        app.addToAddressBook("赵六", Phone.CONTENT_ITEM_TYPE to "137 0000 0000")
        phone.launchSignedIn().use {
            phone.tap("通话备份")
            phone.tap("导入通讯录")
            phone.waitFor("读取范围")
            phone.tap("导入通讯录")
            phone.waitFor("已导入 3 位联系人")
            phone.tap("选择联系人备份")
            phone.waitFor("显示 3 位 · 已选 0 位")
            phone.tap("李四")
            phone.tap("王五")
            phone.tap("备份已选 2 位")
            phone.waitFor("备份 #001")
            // 王五 has left the address book since; 李四 is still there.
            app.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id=2", null)
            // Restoring the two backed-up contacts adds 王五 back and skips 李四, who is still
            // present. The final count of three raw contacts shows that nothing was doubled.
            phone.tap("备份 #001")
            phone.tap("还原已选 2 位")
            phone.tap("确定")
            phone.waitFor("检查 2 个联系人，恢复 1，跳过 1，失败 0")
            phone.waitFor("已存在 1")
        }
        assertEquals(3, app.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)!!.use { it.count })
    }
}
