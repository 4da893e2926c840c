/*
 * Fills the phone's contacts provider with contacts made the way generation makes them. It then
 * checks that GeneratedContactsScreen lists them and that deleteTargets removes only contacts
 * still carrying their marker row. Each contact is a raw contact with name, number and marker data
 * rows, plus a GeneratedContact entry in the ledger. deleteTargets is expected to remove the raw
 * contact and the ledger entry together, and to return how many it removed.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.data.GENERATED_CONTACT_MIME
import com.elmeren.generator.data.GeneratedContact
import com.elmeren.generator.data.GeneratedContactSource
import com.elmeren.generator.data.GeneratedContactStore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import phone.PhoneStores

/** The generated-contacts page over the phone's contacts store stand-in. */
@RunWith(RobolectricTestRunner::class)
class GeneratedContactsScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A getter, so each use calls GeneratedContactStore.get after the reset in phone() and sees
     * the instance built for this test.
     */
    private val store get() = GeneratedContactStore.get(app)

    @get:Rule
    val rules: RuleChain = hosted(compose)

    @Before
    fun phone() {
        PhoneStores.install()
        // Both contacts permissions let the helper insert rows and let deleteTargets remove them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // The ledger is a process-wide singleton; each test's app starts with its own.
        GeneratedContactStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Adds a contact as call or SMS generation does: name, number and marker rows, then its ledger entry. */
    private fun generate(name: String, number: String, source: GeneratedContactSource): GeneratedContact {
        // The new raw contact's id is parsed from the returned URI; the data rows below attach to
        // it.
        val rawId = ContentUris.parseId(app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues())!!)
        // A random marker per contact, so a marker row identifies exactly one generated contact.
        val marker = UUID.randomUUID().toString()
        listOf(StructuredName.CONTENT_ITEM_TYPE to name, Phone.CONTENT_ITEM_TYPE to number, GENERATED_CONTACT_MIME to marker)
            .forEach { (mime, value) ->
                app.contentResolver.insert(Data.CONTENT_URI, ContentValues().apply {
                    put(Data.RAW_CONTACT_ID, rawId)
                    put(Data.MIMETYPE, mime)
                    put(Data.DATA1, value)
                })
            }
        // The ledger entry records the same raw id and marker that were just written.
        return GeneratedContact(rawId, marker, name, number, source.label, System.currentTimeMillis())
            .also { store.add(it) }
    }

    /**
     * Ids of every raw contact left in the provider, used to see what deletion removed.
     */
    private fun addressBook(): Set<Long> =
        app.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID), null, null, null)!!
            .use { buildSet { while (it.moveToNext()) add(it.getLong(0)) } }

    @Test
    fun thePageListsGeneratedContactsAndTheChosenOnesLeaveTheAddressBook() {
        val called = generate("王测试", "13800000001", GeneratedContactSource.CALL)
        val texted = generate("李测试", "13800000002", GeneratedContactSource.SMS)
        compose.setContent { GeneratedContactsScreen(onBack = {}) }
        // The page loads its list asynchronously, so the test waits up to ten seconds for the
        // first name before checking the rest.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("王测试").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("李测试").assertExists()
        compose.onNodeWithText("13800000002").assertExists()

        // The page's delete button hands the chosen rows to deleteTargets.
        assertEquals(1, runBlocking { deleteTargets(listOf(called), store) })
        // Only the chosen contact's raw contact and ledger entry are gone; the other contact stays
        // in both.
        assertEquals(setOf(texted.rawId), addressBook())
        assertEquals(listOf(texted), store.list())
    }

    @Test
    fun aContactThatLostItsMarkerIsNotDeleted() {
        val contact = generate("赵测试", "13800000003", GeneratedContactSource.CALL)
        // Deleting every marker row leaves the raw contact looking like an ordinary one.
        // deleteTargets then removes nothing and reports 0, and the ledger keeps its entry.
        app.contentResolver.delete(Data.CONTENT_URI, "${Data.MIMETYPE}=?", arrayOf(GENERATED_CONTACT_MIME))
        assertEquals(0, runBlocking { deleteTargets(listOf(contact), store) })
        assertEquals(setOf(contact.rawId), addressBook())
        assertEquals(listOf(contact), store.list())
    }
}
