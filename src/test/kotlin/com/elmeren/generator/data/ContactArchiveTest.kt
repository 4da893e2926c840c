/*
 * Saves a contact as the contacts app would, archives it with ContactArchiveStore, wipes the
 * address book and restores it twice. The first restore puts the contact back. The second finds it
 * already there, reports it skipped and adds no copy.
 */
package com.elmeren.generator.data

import android.app.Application
import android.content.ContentProviderOperation
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactArchiveTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val resolver = context.contentResolver

    @Before
    fun installPhone() = phone.PhoneStores.install()

    /** Saves a contact the way the phone's contacts app does. */
    private fun addToAddressBook(name: String, number: String) {
        // Each data row points at the raw contact inserted first in the batch through back
        // reference 0, so one applyBatch builds the whole contact.
        fun data(mimeType: String, value: String) = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, mimeType)
            .withValue(ContactsContract.Data.DATA1, value)
            .build()
        resolver.applyBatch(ContactsContract.AUTHORITY, arrayListOf(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build(),
            data(StructuredName.CONTENT_ITEM_TYPE, name),
            data(Phone.CONTENT_ITEM_TYPE, number),
        ))
    }

    private fun deviceRawContacts() =
        resolver.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)!!.use { it.count }

    @Test
    fun importedContactIsRestoredOnceNotTwice() {
        addToAddressBook("李四", "+86 138 0013 8000")
        val store = ContactArchiveStore(context)
        // The two-argument callback is ignored; one contact on the device gives a row count of
        // one.
        assertEquals(1, store.import { _, _ -> }.rowCount)
        val archived = store.rows().map { it.contact }
        // The number is kept as typed, spaces and +86 included, with nothing in the third list.
        assertEquals(listOf(ArchivedContact("李四", listOf("+86 138 0013 8000"), emptyList())), archived)

        // Deleting every raw contact empties the address book, so the first restore has the
        // contact to put back.
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null)
        assertEquals(archived, store.restore(archived) { _, _ -> }.restored)
        // The contact now exists on the device, so this pass restores nothing and lists it as
        // skipped.
        val again = store.restore(archived) { _, _ -> }
        assertEquals(listOf(emptyList(), archived), listOf(again.restored, again.skipped))
        // A single raw contact shows the second restore wrote no duplicate.
        assertEquals(1, deviceRawContacts())
    }
}
