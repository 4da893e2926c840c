package com.elmeren.generator.data

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import java.util.UUID

/** Reads the address book's phone rows and adds the contacts that generation creates. */
object ContactsHelper {
    /** Display name and number of every phone row; a missing name is "". */
    fun loadAllContactsWithPhones(context: Context): List<Pair<String, String>> =
        context.contentResolver.query(
            Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null,
        )?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    cursor.getString(1)?.let { add(cursor.getString(0).orEmpty() to it) }
                }
            }
        }.orEmpty()

    /** Numbers are compared by their digits alone, so "138 0013-8000" matches "13800138000". */
    fun contactExistsByNumber(context: Context, number: String): Boolean {
        val digits = number.filter(Char::isDigit)
        return loadAllContactsWithPhones(context).any { (_, existing) -> existing.filter(Char::isDigit) == digits }
    }

    /**
     * Adds a local contact with a name, a mobile number and a GENERATED_CONTACT_MIME row holding a
     * fresh marker, then records it in GeneratedContactStore so it can be listed and removed.
     * Returns false when the provider or the ledger refuses it.
     */
    fun insertContact(context: Context, name: String, number: String, source: GeneratedContactSource): Boolean = runCatching {
        val marker = UUID.randomUUID().toString()
        fun data(mime: String, vararg values: Pair<String, Any>) =
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mime)
                .apply { values.forEach { (column, value) -> withValue(column, value) } }
                .build()
        val results = context.contentResolver.applyBatch(
            ContactsContract.AUTHORITY,
            arrayListOf(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build(),
                data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to name),
                data(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to number, Phone.TYPE to Phone.TYPE_MOBILE),
                data(GENERATED_CONTACT_MIME, ContactsContract.Data.DATA1 to marker),
            ),
        )
        val rawId = ContentUris.parseId(results[0].uri!!)
        GeneratedContactStore.get(context).add(
            GeneratedContact(rawId, marker, name, number, source.label, System.currentTimeMillis()),
        )
    }.getOrDefault(false)
}
