// Stand-in for the phone's contacts provider (content://com.android.contacts): raw contacts and
// their data rows (names, phones, emails and the app's own mime type), read back through a data
// view with contact_id and display_name; batches apply all or nothing.
package phone

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName

class ContactsStore : PhoneStore(
    "contacts2.db",
    listOf(
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, " +
            "deleted INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, " +
            "mimetype TEXT NOT NULL, data1 TEXT, data2)",
        "CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts BEGIN " +
            "DELETE FROM data WHERE raw_contact_id=old._id; END",
        // One contact per raw contact; its name, else its first phone, else its first email, is the display name.
        "CREATE VIEW view_data AS SELECT d._id, d.raw_contact_id, d.raw_contact_id AS contact_id, d.mimetype, " +
            "d.data1, d.data2, (SELECT n.data1 FROM data n WHERE n.raw_contact_id=d.raw_contact_id " +
            "AND n.mimetype IN ('${StructuredName.CONTENT_ITEM_TYPE}','${Phone.CONTENT_ITEM_TYPE}','${Email.CONTENT_ITEM_TYPE}') " +
            "ORDER BY n.mimetype<>'${StructuredName.CONTENT_ITEM_TYPE}', n.mimetype<>'${Phone.CONTENT_ITEM_TYPE}', n._id " +
            "LIMIT 1) AS display_name FROM data d",
    ),
) {
    private fun table(uri: Uri) = when (uri.pathSegments.firstOrNull()) {
        "raw_contacts" -> "raw_contacts"
        "data" -> "data"
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    /** content://com.android.contacts/data/phones and …/data/emails are the data rows of one kind. */
    private fun kind(uri: Uri) = when (uri.pathSegments.getOrNull(1)) {
        "phones" -> Phone.CONTENT_ITEM_TYPE
        "emails" -> Email.CONTENT_ITEM_TYPE
        else -> null
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        query(if (table(uri) == "data") "view_data" else "raw_contacts", uri, projection, where(uri, selection, args).and("mimetype", kind(uri)), sort)

    override fun insert(uri: Uri, values: ContentValues?) = insert(table(uri), uri, values)

    // The app changes no contact in place.
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        where(uri, selection, args).let { db.delete(table(uri), it.selection, it.args) }.notifying(uri)

    override fun applyBatch(operations: ArrayList<ContentProviderOperation>) = db.run {
        beginTransaction()
        try {
            super.applyBatch(operations).also { setTransactionSuccessful() }
        } finally {
            endTransaction()
        }
    }
}
