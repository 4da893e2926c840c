/*
 * Runs a backup and restore round through the contact archive's select and detail pages. Three
 * address-book contacts are imported straight through ContactArchiveStore, and two of them are
 * selected. Backing up is tried signed out, where it is refused, and then as a guest, where the
 * service accepts it. The new backup is then opened and restored while write-contacts is missing.
 * Toasts and screen text are polled with waitUntil, because the work finishes off the test thread.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.app.Application
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.data.ContactArchiveStore
import com.elmeren.generator.data.ContactBackup
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.guestDeviceId
import com.elmeren.generator.newDevice
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactArchiveBackupTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // The backup's toast comes after the service's answer: effects resume on the main thread, as on a phone.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = hosted(compose)

    @Before
    fun installPhone() = freshPhone()

    /**
     * Polls the semantics tree until at least one node shows exactly this text, failing after 10
     * s.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun backingUpWaitsForASignInAndRestoringForTheWritePermission() {
        newDevice(app)
        // Reading contacts must be granted before the import below, or there is nothing to
        // archive.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        app.addToAddressBook("李四", Phone.CONTENT_ITEM_TYPE to "+86 138 0013 8000")
        app.addToAddressBook("王五", Email.CONTENT_ITEM_TYPE to "wang@example.com")
        app.addToAddressBook("赵六", Phone.CONTENT_ITEM_TYPE to "137 0000 0000")
        // Imports the address book into the archive directly; the progress callback's two
        // arguments are ignored.
        ContactArchiveStore(app).import { _, _ -> }
        compose.openContactArchive("contact_archive_select")
        // All three contacts are listed and none is selected yet.
        waitFor("显示 3 位 · 已选 0 位")
        compose.onNodeWithText("李四").performClick()
        compose.onNodeWithText("王五").performClick()
        // Backing up is gated: signed out, nothing is saved.
        compose.onNodeWithText("备份已选 2 位").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "请先登录后使用" }
        // A refused backup leaves the history empty.
        assertEquals(emptyList<ContactBackup>(), ContactArchiveStore(app).history())

        // Signing in suspends, so it runs blocking; the guest device id is asserted non-null.
        runBlocking { UserSessionStore.signInGuest(app, guestDeviceId(app)!!) }
        compose.onNodeWithText("备份已选 2 位").performClick()
        // The trial is authorized by the service first: wait for its answer, however slow the machine.
        compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() != "请先登录后使用" }
        // Both selected contacts are reported backed up.
        assertEquals("已备份 2 位联系人", ShadowToast.getTextOfLatestToast())
        waitFor("备份 #001")

        // 王五 has left the address book since; 李四 is still there.
        app.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id=2", null)
        // The text alone may match more than one node; adding the click action narrows onNode to
        // the entry that opens the backup.
        compose.onNode(hasText("备份 #001") and hasClickAction()).performClick()
        // Both contacts are offered for restore even though one has since left the address book.
        waitFor("还原已选 2 位")
        compose.onNodeWithText("还原已选 2 位").performClick()
        // Confirming leads to the write-permission explanation, since WRITE_CONTACTS was never
        // granted.
        compose.onNodeWithText("确定").performClick()
        // Without the write permission it is explained first and nothing is written.
        waitFor("写入通讯录权限")
        compose.onNodeWithText("取消").performClick()
        // Three contacts were added and one deleted; cancelling the explanation adds none back, so
        // two raw contacts remain.
        assertEquals(2, rawContacts())
    }

    /**
     * Counts every raw contact row; the query is asserted to return a cursor.
     */
    private fun rawContacts() =
        app.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)!!.use { it.count }
}
