/*
 * Tests the contact archive's import page. The file also holds helpers the other screen tests
 * share. hosted wraps a compose rule so its host activity is registered before the rule starts and
 * the main looper is drained after the test. freshPhone resets the stores and the archive cache,
 * addToAddressBook writes a contact in one provider batch, and openContactArchive mounts the
 * archive's routes at a chosen start. The tests cover importing, reimporting without duplicates,
 * and the contact lines shown for selection. They also cover the permission explanation, a denied
 * request and an empty address book.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.ComponentName
import android.content.ContentProviderOperation
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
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
import com.elmeren.generator.data.ContactArchiveRuntime
import com.elmeren.generator.ui.ContactArchiveDetailRoute
import com.elmeren.generator.ui.ContactArchiveHistoryRoute
import com.elmeren.generator.ui.ContactArchiveImportRoute
import com.elmeren.generator.ui.ContactArchiveSelectRoute
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactArchiveScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = hosted(compose)

    @Before
    fun installPhone() = freshPhone()

    private fun addToAddressBook(name: String, vararg values: Pair<String, String>) = app.addToAddressBook(name, *values)

    private fun open(start: String) = compose.openContactArchive(start)

    /**
     * Polls for up to 30 s for any node showing exactly this text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The button with this label, scrolled into view. */
    private fun button(label: String) = (hasText(label) and hasClickAction()).let { button ->
        compose.onNode(hasScrollAction()).performScrollToNode(button)
        compose.onNode(button)
    }

    private fun tap(label: String) = button(label).performClick()

    @Test
    fun importsAddressBookAndReimportsWithoutDuplicates() {
        // Reading contacts is granted up front, so the import runs without the explanation.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        addToAddressBook("李四", Phone.CONTENT_ITEM_TYPE to "+86 138 0013 8000", Email.CONTENT_ITEM_TYPE to "lisi@example.com")
        addToAddressBook("王五", Phone.CONTENT_ITEM_TYPE to "139 0000 0000")
        open("contact_archive_import")
        tap("导入通讯录")
        waitFor("已导入 2 位联系人")

        // A second copy of 李四 and one new contact: the archive keeps 李四 once.
        addToAddressBook("李四", Phone.CONTENT_ITEM_TYPE to "+86 138 0013 8000", Email.CONTENT_ITEM_TYPE to "lisi@example.com")
        addToAddressBook("赵六", Email.CONTENT_ITEM_TYPE to "zhao@example.com")
        // Four contacts now exist in the address book, but the count must reach three: the second
        // copy of the first contact is merged.
        tap("重新导入")
        waitFor("已导入 3 位联系人")

        tap("选择联系人备份")
        waitFor("显示 3 位 · 已选 0 位")
        // A contact's line joins phone and email with " · "; with only one of them, that value is
        // shown alone.
        compose.onNodeWithText("+86 138 0013 8000 · lisi@example.com").assertExists()
        compose.onNodeWithText("139 0000 0000").assertExists()
        compose.onNodeWithText("zhao@example.com").assertExists()
    }

    @Test
    fun importAsksForPermissionAndImportsNothingWhenDeniedOrTheBookIsEmpty() {
        // Nothing is granted, so the first tap shows the read-contacts explanation instead of
        // importing.
        open("contact_archive_import")
        tap("导入通讯录")
        compose.onNodeWithText("读取通讯录权限").assertExists()
        compose.onNodeWithText("继续").performClick()
        // The request the screen made after "继续" is answered by hand as denied, as the system
        // dialog would.
        val request = shadowOf(compose.activity).lastRequestedPermission
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("未授权读取通讯录，尚未导入。")

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Now granted, but the address book is empty: zero contacts are imported and the select
        // button stays disabled.
        tap("导入通讯录")
        waitFor("已导入 0 位联系人")
        compose.onNodeWithText("手机通讯录中没有可导入的联系人。").assertExists()
        button("选择联系人备份").assertIsNotEnabled()
    }
}

// The compose rule's host activity is not in the app's manifest: register it first.
internal fun hosted(compose: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // addActivityIfNotPresent leaves an existing entry alone, so every test can run this.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            try {
                // The finally block drains the main looper even when the test fails.
                base.evaluate()
            } finally {
                // Closing the screen writes Compose state: let Compose apply it before the next test's rule waits for it.
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}.around(compose)

/** The phone's stores, and the archive's rows, which it caches for the process, from a fresh app directory. */
internal fun freshPhone() {
    // Clearing ContactArchiveRuntime.current drops the archive rows cached for the process, so the
    // next use reads from the new stores.
    phone.PhoneStores.install()
    ContactArchiveRuntime.current = null
}

/** Saves a contact the way the phone's contacts app does. */
internal fun Context.addToAddressBook(name: String, vararg values: Pair<String, String>) {
    // The back reference points RAW_CONTACT_ID at the result of operation 0, the raw contact
    // insert, so every data row joins the new contact. DATA1 is the display name, number or
    // address, depending on the MIME type.
    fun data(mimeType: String, value: String) = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
        .withValue(ContactsContract.Data.MIMETYPE, mimeType)
        .withValue(ContactsContract.Data.DATA1, value)
        .build()
    // The batch order matters: the raw contact first, then the name, then each value in the order
    // given.
    contentResolver.applyBatch(ContactsContract.AUTHORITY, arrayListOf(
        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build(),
        data(StructuredName.CONTENT_ITEM_TYPE, name),
    ).apply { values.forEach { (mimeType, value) -> add(data(mimeType, value)) } })
}

/** The contact archive's pages in a graph of their routes, as the app's graph holds them. */
internal fun AndroidComposeTestRule<*, *>.openContactArchive(start: String) = setContent {
    val nav = rememberNavController()
    NavHost(nav, start) {
        // Each route object is called with the destination's scope and its back stack entry to
        // draw the page.
        composable("contact_archive_import") { ContactArchiveImportRoute(nav)(this, it) }
        composable("contact_archive_select") { ContactArchiveSelectRoute(nav)(this, it) }
        composable("contact_archive_history") { ContactArchiveHistoryRoute(nav)(this, it) }
        composable("contact_archive_detail/{id}", listOf(navArgument("id") { type = NavType.LongType })) {
            ContactArchiveDetailRoute(nav)(this, it)
        }
    }
}
