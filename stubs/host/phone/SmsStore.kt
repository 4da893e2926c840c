// Stand-in for the phone's SMS provider (content://sms and its inbox, sent and failed boxes):
// keeps the messages with the columns the app writes and reads. As on a phone, only the app that
// holds the default-SMS role may write; anyone else's insert returns null.
package phone

import android.app.role.RoleManager
import android.content.ContentValues
import android.net.Uri
import android.provider.Telephony

class SmsStore : PhoneStore(
    "mmssms.db",
    listOf(
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER, " +
            "date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, " +
            "type INTEGER, body TEXT, sub_id INTEGER DEFAULT -1)",
    ),
) {
    /** The message type a box URI stands for, e.g. 1 for content://sms/inbox. */
    private fun box(uri: Uri): Int? = when (uri.pathSegments.firstOrNull()) {
        "inbox" -> Telephony.Sms.MESSAGE_TYPE_INBOX
        "sent" -> Telephony.Sms.MESSAGE_TYPE_SENT
        "failed" -> Telephony.Sms.MESSAGE_TYPE_FAILED
        else -> null
    }

    // The app is the only writer in this host and shares this provider's context.
    private fun writable() = context!!.getSystemService(RoleManager::class.java)!!.isRoleHeld(RoleManager.ROLE_SMS)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        query("sms", uri, projection, where(uri, selection, args).and("type", box(uri)), sort ?: "date DESC")

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (!writable()) return null
        return insert("sms", uri, ContentValues().apply {
            values?.let(::putAll)
            box(uri)?.let { put(Telephony.Sms.TYPE, it) }
        })
    }

    // The app neither changes nor deletes messages.
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
