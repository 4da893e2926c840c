/*
 * Keeps a SQLite ledger in the no-backup directory of raw contacts the app created, and removes
 * them from the system contacts provider. One shared instance comes from get. delete calls
 * removeMarkedContact first and drops the ledger row only if that returns true, so a failed
 * provider removal leaves the record listed.
 */
package com.elmeren.generator.data

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.OperationApplicationException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.RemoteException
import android.provider.ContactsContract
import java.io.File

/**
 * Data row type whose DATA1 must equal the record's marker before removeMarkedContact deletes
 * anything.
 */
const val GENERATED_CONTACT_MIME =
    "vnd.android.cursor.item/vnd.com.callrecord.generator.created-contact"

/**
 * Local ownership ledger: contacts are removed only by rawId + unique marker
 * found inside the writer-owned ContactsContract.Data row.
 */
class GeneratedContactStore private constructor(private val app: Context) :
    SQLiteOpenHelper(
        app,
        File(app.noBackupFilesDir, "generated_contacts.db").path,
        null,
        1,
    ) {
    /**
     * Because raw_id is the primary key and marker is unique, adding a record that repeats either
     * value makes add return false.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("""
        CREATE TABLE generated_contacts (
            raw_id INTEGER PRIMARY KEY,
            marker TEXT NOT NULL UNIQUE,
            name TEXT NOT NULL,
            number TEXT NOT NULL,
            source TEXT NOT NULL,
            created_at INTEGER NOT NULL
        )
    """.trimIndent())

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun add(record: GeneratedContact): Boolean = writableDatabase.insert(
        "generated_contacts", null, ContentValues().apply {
            put("raw_id", record.rawId)
            put("marker", record.marker)
            put("name", record.name)
            put("number", record.number)
            put("source", record.source)
            put("created_at", record.createdAt)
        },
    ) != -1L

    /**
     * Sorted newest first, and rows with the same created_at are ordered by descending raw_id.
     */
    fun list(): List<GeneratedContact> = readableDatabase.query(
        "generated_contacts",
        arrayOf("raw_id", "marker", "name", "number", "source", "created_at"),
        null, null, null, null, "created_at DESC, raw_id DESC",
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(
                GeneratedContact(
                    cursor.getLong(0), cursor.getString(1),
                    cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getLong(5),
                ),
            )
        }
    }

    /**
     * Any exception from the provider or the database becomes false. The ledger row goes only when
     * exactly one row matches both raw_id and marker.
     */
    fun delete(record: GeneratedContact): Boolean = runCatching {
        removeMarkedContact(app, record) &&
            writableDatabase.delete(
                "generated_contacts", "raw_id=? AND marker=?",
                arrayOf(record.rawId.toString(), record.marker),
            ) == 1
    }.getOrDefault(false)

    companion object {
        // Used with double-checked locking in get, so one store exists per process, held on the
        // application context.
        @Volatile private var instance: GeneratedContactStore? = null
        fun get(context: Context): GeneratedContactStore =
            instance ?: synchronized(this) {
                instance ?: GeneratedContactStore(context.applicationContext)
                    .also { instance = it }
            }

        @Throws(OperationApplicationException::class, RemoteException::class)
        fun removeMarkedContact(
            context: Context,
            record: GeneratedContact,
        ): Boolean {
            val resolver = context.contentResolver
            // A null cursor returns false and keeps the ledger row. A raw contact flagged DELETED
            // returns true without any provider write.
            val rawUri = ContentUris.withAppendedId(
                ContactsContract.RawContacts.CONTENT_URI, record.rawId,
            )
            // A missing raw contact row counts as already deleted
            val deleted = resolver.query(
                rawUri, arrayOf(ContactsContract.RawContacts.DELETED),
                null, null, null,
            )?.use { !it.moveToFirst() || it.getInt(0) != 0 } ?: return false
            if (deleted) return true

            // Unless exactly one Data row of this raw contact has the app's type and the marker,
            // the assert throws OperationApplicationException before the delete runs. A raw id now
            // held by another contact is therefore not deleted.
            val markerMatches = ContentProviderOperation
                .newAssertQuery(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                    "${ContactsContract.Data.RAW_CONTACT_ID}=? AND " +
                        "${ContactsContract.Data.MIMETYPE}=? AND " +
                        "${ContactsContract.Data.DATA1}=?",
                    arrayOf(
                        record.rawId.toString(), GENERATED_CONTACT_MIME,
                        record.marker,
                    ),
                )
                .withExpectedCount(1)
                .build()
            val deleteRaw = ContentProviderOperation.newDelete(rawUri)
                .withExpectedCount(1)
                .build()
            // The last result belongs to the delete, which must report one row removed.
            return resolver.applyBatch(
                ContactsContract.AUTHORITY,
                arrayListOf(markerMatches, deleteRaw),
            ).last().count == 1
        }
    }
}
