// Stand-in for the phone's call log provider (content://call_log/calls): keeps the calls the app
// writes, with the columns it writes and reads, and hands them back or deletes them.
package phone

import android.content.ContentValues
import android.net.Uri

class CallLogStore : PhoneStore(
    "calllog.db",
    listOf(
        "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER NOT NULL DEFAULT 1, " +
            "name TEXT, type INTEGER, date INTEGER, duration INTEGER, new INTEGER, geocoded_location TEXT, " +
            "subscription_component_name TEXT, subscription_id TEXT, phone_account_address TEXT, " +
            // A vivo phone's recording columns: only the app's vivo path writes them.
            "record_path TEXT, record_duration TEXT)",
    ),
) {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        query("calls", uri, projection, where(uri, selection, args), sort)

    override fun insert(uri: Uri, values: ContentValues?) = insert("calls", uri, values)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        where(uri, selection, args).let { db.update("calls", values, it.selection, it.args) }.notifying(uri)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        where(uri, selection, args).let { db.delete("calls", it.selection, it.args) }.notifying(uri)
}
