// Stand-in for the phone: the common part of its content providers (call log, SMS, contacts),
// each kept in one SQLite file created from its schema.
package phone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

abstract class PhoneStore(private val file: String, private val schema: List<String>) : ContentProvider() {
    protected val db: SQLiteDatabase by lazy {
        object : SQLiteOpenHelper(context, file, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = schema.forEach(db::execSQL)
            override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) = Unit
        }.writableDatabase
    }

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    /** A selection with its arguments; and() narrows it to rows whose column holds the value, if any. */
    protected class Where(val selection: String?, val args: Array<String>?) {
        fun and(column: String, value: Any?) = if (value == null) this else Where(
            DatabaseUtils.concatenateWhere(selection, "$column=?"),
            DatabaseUtils.appendSelectionArgs(args, arrayOf(value.toString())),
        )
    }

    /** A trailing number in the URI picks one row by _id. */
    protected fun where(uri: Uri, selection: String?, args: Array<String>?) =
        Where(selection, args).and("_id", uri.lastPathSegment?.toLongOrNull())

    protected fun query(table: String, uri: Uri, projection: Array<String>?, where: Where, sort: String?): Cursor =
        db.query(table, projection, where.selection, where.args, null, null, sort)
            .apply { setNotificationUri(context!!.contentResolver, uri) }

    /** Unknown columns make SQLite throw "no column named …", as a phone's provider rejects them. */
    protected fun insert(table: String, uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, db.insertOrThrow(table, "_id", values).toString()).also(::changed)

    protected fun changed(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    protected fun Int.notifying(uri: Uri): Int = also { if (it > 0) changed(uri) }
}
