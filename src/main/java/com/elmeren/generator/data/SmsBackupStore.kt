/*
 * Copies the device's SMS messages into an encrypted SQLite archive under noBackupFilesDir, groups
 * archived messages into snapshots, and writes a snapshot's messages back into the system SMS
 * provider. import reads the Telephony cursor, skips messages whose crypto fingerprint is already
 * stored, inserts the rest in one transaction and merges them into the in-memory list held in
 * ArchiveRuntime.imported. list serves that cached list when present; otherwise it pages through
 * the table by rowid, decrypts each row and re-encrypts rows that have no fingerprint. import,
 * list and restore lock on ArchiveRuntime, and every database access opens a fresh handle that the
 * caller closes through use.
 */
package com.elmeren.generator.data

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.Telephony
import java.io.File

class SmsBackupStore(context: Context) {
    private val app = context.applicationContext
    private val resolver = app.contentResolver

    /**
     * Opens a new handle on every call, so each caller must close it. Schema setup runs only while
     * the stored version is below 2. The version is set inside the same transaction, so a failed
     * setup leaves it unchanged and is retried on the next open. On any error the handle is closed
     * before the exception is rethrown.
     */
    private fun database() = SQLiteDatabase.openOrCreateDatabase(
        File(app.noBackupFilesDir, "sms_archive.sqlite"),
        null,
    ).also { database ->
        try {
            if (database.version >= 2) return@also
            database.beginTransaction()
            try {
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS imported (" +
                        "key TEXT PRIMARY KEY, encrypted BLOB NOT NULL, " +
                        "fingerprint TEXT)",
                )
                // Column 1 of table_info is the column name. This adds fingerprint to an imported
                // table that was created without it.
                val columns = database.rawQuery("PRAGMA table_info(imported)", null).use { rows ->
                    buildSet { while (rows.moveToNext()) add(rows.getString(1)) }
                }
                if ("fingerprint" !in columns) {
                    database.execSQL("ALTER TABLE imported ADD COLUMN fingerprint TEXT")
                }
                database.execSQL("CREATE TABLE IF NOT EXISTS snapshots (id INTEGER PRIMARY KEY, created INTEGER NOT NULL)")
                // Each row links a snapshot id to the key of an imported message.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS snapshot_sms (" +
                        "snapshot INTEGER, message TEXT, PRIMARY KEY(snapshot,message))",
                )
                database.version = 2
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        } catch (e: Exception) {
            database.close()
            throw e
        }
    }

    /**
     * The projection order fixes the column indexes that Cursor.sms reads by position, so both
     * must change together. A null cursor from the provider becomes an IllegalStateException.
     */
    private fun system(selection: String? = null, args: Array<String>? = null, sort: String? = null) =
        resolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf(
                Telephony.Sms.ADDRESS,
                Telephony.Sms.BODY,
                Telephony.Sms.DATE,
                Telephony.Sms.DATE_SENT,
                Telephony.Sms.TYPE,
                Telephony.Sms.READ,
                Telephony.Sms.SEEN,
                Telephony.Sms.STATUS,
            ),
            selection,
            args,
            sort,
        ) ?: error("系统短信库暂时不可用")

    /**
     * Reads the columns by index in system()'s projection order. A null address or body becomes an
     * empty string.
     */
    private fun Cursor.sms(): BackupSms = BackupSms(
        address = getString(0).orEmpty(),
        body = getString(1).orEmpty(),
        date = getLong(2),
        sentDate = getLong(3),
        type = getInt(4),
        read = getInt(5),
        seen = getInt(6),
        status = getInt(7),
    )

    /**
     * Scans the whole system SMS store and only aggregates it. Nothing is written.
     */
    fun preview(): SmsPreview = system().use { rows ->
        Overview().also { overview ->
            while (rows.moveToNext()) overview.add(rows.sms())
        }.result()
    }

    fun import(progress: (Int, Int) -> Unit): SmsImportResult = synchronized(ArchiveRuntime) {
        // Loads the current archive first, which also fills the cache. The new rows are later
        // merged into this list.
        val before = list()
        val crypto = ArchiveRuntime.crypto(app.noBackupFilesDir)
        val overview = Overview()
        val inserted = ArrayList<StoredSms>()
        var duplicate = 0
        system(sort = "date DESC").use { rows ->
            val total = rows.count
            database().use { database ->
                database.beginTransaction()
                try {
                    // Fingerprints are collected once per import. Because add also records each
                    // new fingerprint, two identical messages in the same run give one insert and
                    // one duplicate.
                    val known = database.rawQuery("SELECT fingerprint FROM imported", null).use { cursor ->
                        buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }.toMutableSet()
                    }
                    while (rows.moveToNext()) {
                        val sms = rows.sms()
                        overview.add(sms)
                        val fingerprint = crypto.key(sms)
                        if (!known.add(fingerprint)) {
                            duplicate++
                        } else {
                            // The same key is passed to encrypt and stored in the key column, and
                            // list passes the stored key back to decrypt. The two must stay equal.
                            val key = "v2:$fingerprint"
                            database.insertOrThrow(
                                "imported",
                                null,
                                ContentValues().apply {
                                    put("key", key)
                                    put("fingerprint", fingerprint)
                                    put("encrypted", crypto.encrypt(key, sms.pack()))
                                },
                            )
                            inserted += StoredSms(key, sms)
                        }
                        // The cursor position starts at 0, so one is added. With total 70,
                        // progress fires at 32, 64 and 70.
                        val position = rows.position + 1
                        if (position == total || position % 32 == 0) progress(position, total)
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
        }
        // The cache is replaced only when rows were added. Because before came from list(), the
        // merged result matches what a fresh list() would return.
        if (inserted.isNotEmpty()) {
            ArchiveRuntime.imported = (before + inserted).sortedByDescending { it.sms.displayDate }
        }
        SmsImportResult(inserted.size, duplicate, overview.result())
    }

    fun list(
        snapshot: Long? = null,
        onBatch: ((List<StoredSms>, Int, Int) -> Unit)? = null,
    ): List<StoredSms> = synchronized(ArchiveRuntime) {
        // Cached path: returns all messages, or only those whose key belongs to the snapshot.
        // onBatch is never called on this path.
        ArchiveRuntime.imported?.let { values ->
            return if (snapshot == null) values else database().use { database ->
                val allowed = database.rawQuery(
                    "SELECT message FROM snapshot_sms WHERE snapshot=?",
                    arrayOf(snapshot.toString()),
                ).use { rows -> buildSet { while (rows.moveToNext()) add(rows.getString(0)) } }
                // filter keeps the cached newest-first order.
                values.filter { it.key in allowed }
            }
        }
        val values = ArrayList<StoredSms>()
        database().use { database ->
            val from = if (snapshot == null) {
                "FROM imported i"
            } else {
                "FROM imported i JOIN snapshot_sms s ON i.key=s.message AND s.snapshot=?"
            }
            // The snapshot id is bound before the rowid because its placeholder comes first, in
            // the JOIN.
            val prefix = snapshot?.let { listOf(it.toString()) }.orEmpty()
            val total = database.rawQuery("SELECT COUNT(*) $from", prefix.toTypedArray()).use { row ->
                row.moveToFirst()
                row.getInt(0)
            }
            // An empty table yields an empty list, and for a full listing that empty list is
            // cached.
            if (total <= 0) return@use
            val crypto = ArchiveRuntime.crypto(app.noBackupFilesDir)
            // The legacy cipher is constructed only when a row without a fingerprint is met.
            val legacy = lazy { BackupCrypto() }
            var last = 0L
            // Keyset paging on rowid ends when the count is reached. It also breaks on an empty
            // page in case rows vanished after the count.
            while (values.size < total) {
                var loaded = 0
                var lastInPage = last
                // Each page runs in its own transaction, so re-encryption updates are committed
                // page by page.
                database.beginTransaction()
                try {
                    // When a batch callback exists, the first page holds 32 rows so the first
                    // batch arrives quickly. Later pages hold 128 rows.
                    database.rawQuery(
                        "SELECT i.rowid,i.key,i.encrypted,i.fingerprint $from WHERE i.rowid>? ORDER BY i.rowid LIMIT " +
                            (if (values.isEmpty() && onBatch != null) 32 else 128),
                        prefix.toTypedArray() + last.toString(),
                    ).use { rows ->
                        while (rows.moveToNext()) {
                            loaded++
                            lastInPage = rows.getLong(0)
                            val stored = rows.getString(1)
                            val cryptoRow = rows.getBlob(2)
                            // Rows without a fingerprint use the legacy cipher and are re-encrypted with the current one.
                            val legacyRow = rows.isNull(3)
                            val decoder = if (legacyRow) legacy.value else crypto
                            val sms = decoder.decrypt(stored, cryptoRow)
                            values += StoredSms(stored, sms)
                            // The re-encrypted row gets a fingerprint, so later loads use the
                            // current cipher and import's duplicate check can see it.
                            if (legacyRow) {
                                database.update(
                                    "imported",
                                    ContentValues().apply {
                                        put("fingerprint", crypto.key(sms))
                                        put("encrypted", crypto.encrypt(stored, sms.pack()))
                                    },
                                    "rowid=?",
                                    arrayOf(lastInPage.toString()),
                                )
                            }
                        }
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                last = lastInPage
                if (loaded == 0) break
                // With pages of 32 and then 128, the sizes run 32, 160, 288, 416, 544. Callbacks
                // fire at 32, 544, 1056 and so on, but never at the final size, which the return
                // covers.
                if (onBatch != null && values.size < total && (values.size <= 128 || (values.size - 32) % 512 == 0)) {
                    onBatch(values.sortedByDescending { it.sms.displayDate }, values.size, total)
                }
            }
        }
        values.sortedByDescending { it.sms.displayDate }.also {
            // Only a full listing is cached, never a snapshot subset.
            if (snapshot == null) ArchiveRuntime.imported = it
        }
    }

    /**
     * Returns the archived message count and each snapshot, newest id first. The LEFT JOINs keep
     * empty snapshots with count 0, and COALESCE turns their byte total into 0. COUNT(i.key) skips
     * snapshot entries whose message is no longer in imported. bytes sums the encrypted blob
     * lengths.
     */
    fun overview(): Pair<Int, List<SmsSnapshot>> = database().use { database ->
        val total = database.rawQuery("SELECT COUNT(*) FROM imported", null).use { row ->
            row.moveToFirst(); row.getInt(0)
        }
        val snapshots = database.rawQuery(
            "SELECT b.id, b.created, COUNT(i.key), COALESCE(SUM(LENGTH(i.encrypted)),0) " +
                "FROM snapshots b LEFT JOIN snapshot_sms s ON b.id=s.snapshot " +
                "LEFT JOIN imported i ON i.key=s.message GROUP BY b.id ORDER BY b.id DESC",
            null,
        ).use { rows ->
            buildList {
                while (rows.moveToNext()) add(
                    SmsSnapshot(
                        id = rows.getLong(0),
                        created = rows.getLong(1),
                        count = rows.getInt(2),
                        bytes = rows.getLong(3),
                    ),
                )
            }
        }
        total to snapshots
    }

    fun createSnapshot(keys: Set<String>): Long {
        // An empty selection throws IllegalArgumentException.
        require(keys.isNotEmpty())
        return database().use { database ->
            database.beginTransaction()
            try {
                val available = database.rawQuery("SELECT key FROM imported", null).use { rows ->
                    buildSet { while (rows.moveToNext()) add(rows.getString(0)) }
                }
                // The check runs inside the write transaction. Any key missing from imported
                // throws IllegalStateException and nothing is stored.
                check(available.containsAll(keys)) { "所选短信已变更，请重新进入列表" }
                val id = database.insertOrThrow(
                    "snapshots",
                    null,
                    ContentValues().apply { put("created", System.currentTimeMillis()) },
                )
                // One compiled statement is reused for each key. Because keys is a Set, the
                // composite primary key cannot be violated.
                database.compileStatement("INSERT INTO snapshot_sms(snapshot,message) VALUES (?,?)").use { insert ->
                    for (key in keys) {
                        insert.bindLong(1, id)
                        insert.bindString(2, key)
                        insert.executeInsert()
                    }
                }
                database.setTransactionSuccessful()
                id
            } finally {
                database.endTransaction()
            }
        }
    }

    /**
     * Finds which identities already exist in the system store. The query is first narrowed by
     * stamp, then each returned row is matched exactly on its identity fields. Only inbox and sent
     * messages are considered.
     */
    private fun existing(targets: Collection<SmsIdentity>): Set<SmsIdentity> {
        if (targets.isEmpty()) return emptySet()
        val dates = targets.map { it.stamp }.distinct()
        val exactTargets = targets.toHashSet()
        val exactDates = dates.toHashSet()
        // Too many distinct dates for an IN list: query the whole date range instead.
        val range = dates.size > 300
        val condition = if (range) {
            "date BETWEEN ? AND ? OR (date<=0 AND date_sent BETWEEN ? AND ?)"
        } else {
            val placeholders = dates.joinToString(",") { "?" }
            "date IN ($placeholders) OR (date<=0 AND date_sent IN ($placeholders))"
        }
        val args = if (range) {
            listOf(dates.min(), dates.max(), dates.min(), dates.max())
        } else {
            dates + dates
        }
        return system(
            "($condition) AND type IN (${Telephony.Sms.MESSAGE_TYPE_INBOX},${Telephony.Sms.MESSAGE_TYPE_SENT})",
            args.map(Long::toString).toTypedArray(),
        ).use { rows ->
            buildSet {
                while (rows.moveToNext()) {
                    // The date falls back to date_sent when date is not positive, matching the
                    // date<=0 branch of the query. The exactDates test drops extra rows returned
                    // by the range query.
                    val date = rows.getLong(2).takeIf { it > 0 } ?: rows.getLong(3)
                    if (date in exactDates) rows.sms().identityFields().also {
                        if (it in exactTargets) add(it)
                    }
                }
            }
        }
    }

    /**
     * Returns early with the last flag true when the app is not the default SMS app, and nothing
     * is written. skipped counts both messages already present and duplicate identities within the
     * snapshot. For example, 10 messages with 2 unrestorable, 8 restorable and 1 repeated identity
     * give 7 targets. If 3 are present, 4 are missing and skipped = 10 − 4 − 2 = 4.
     */
    fun restore(snapshot: Long, progress: (Int, Int) -> Unit): SmsRestoreResult = synchronized(ArchiveRuntime) {
        val all = list(snapshot).map { it.sms }
        val restorable = all.filter { it.restorable }
        val unrestorable = all.size - restorable.size
        val targets = restorable.map { it.identityFields() to it }.distinctBy { it.first }
        return existing(targets.map { it.first }).let { present ->
            val missing = targets.filterNot { it.first in present }
            var skipped = all.size - missing.size - unrestorable
            if (missing.isEmpty()) return SmsRestoreResult(0, skipped, unrestorable, 0, false)
            if (!SmsHelper.isDefaultSmsApp(app)) {
                return SmsRestoreResult(0, skipped, unrestorable, 0, true)
            }
            var restored = 0
            var failed = 0
            var handled = 0
            for (chunk in missing.chunked(64)) {
                // The default SMS role is checked again before each 64-message chunk. If it was
                // lost, all unhandled messages count as failed.
                if (!SmsHelper.isDefaultSmsApp(app)) { failed += missing.size - handled; break }
                val operations = chunk.map { (_, sms) ->
                    ContentProviderOperation.newInsert(sms.insertionUri()).withValues(sms.values()).build()
                }
                // Any exception from applyBatch becomes null and sends the chunk to the
                // per-message fallback.
                val results = runCatching { resolver.applyBatch("sms", ArrayList(operations)) }.getOrNull()
                if (results != null && results.size == chunk.size) {
                    restored += results.count { it.uri != null }
                    failed += results.count { it.uri == null }
                } else {
                    // A failed batch may have partly applied, so presence is checked again. Only
                    // messages still absent are inserted one by one, and those found are counted
                    // as skipped.
                    val exact = existing(chunk.map { it.first })
                    chunk.forEach { (identity, sms) ->
                        if (identity in exact) { skipped++; return@forEach }
                        if (runCatching { resolver.insert(sms.insertionUri(), sms.values()) }.getOrNull() != null) restored++ else failed++
                    }
                }
                handled += chunk.size
                progress(handled, missing.size)
            }
            SmsRestoreResult(restored, skipped, unrestorable, failed, false)
        }
    }

    /**
     * Writes the same fields that system() reads, so a restored row keeps its stored read, seen,
     * type and status values.
     */
    private fun BackupSms.values() = ContentValues().apply {
        put(Telephony.Sms.ADDRESS, address)
        put(Telephony.Sms.BODY, body)
        put(Telephony.Sms.DATE, date)
        put(Telephony.Sms.DATE_SENT, sentDate)
        put(Telephony.Sms.READ, read)
        put(Telephony.Sms.SEEN, seen)
        put(Telephony.Sms.TYPE, type)
        put(Telephony.Sms.STATUS, status)
    }

    /**
     * Inbox messages go to the inbox URI. Every other type goes to the sent URI.
     */
    private fun BackupSms.insertionUri() = if (type == Telephony.Sms.MESSAGE_TYPE_INBOX) {
        Telephony.Sms.Inbox.CONTENT_URI
    } else Telephony.Sms.Sent.CONTENT_URI

    /**
     * Running totals for a preview. bytes is an estimate: the UTF-8 lengths of body and address
     * plus 40 per message, so body "hi" with address "+1" adds 44. Addresses are counted once
     * each, and blank ones are ignored.
     */
    private class Overview {
        var count = 0
        var bytes = 0L
        var oldest: Long? = null
        var latest: Long? = null
        private val addresses = HashSet<String>()

        fun add(sms: BackupSms) {
            count++
            bytes += sms.body.toByteArray().size + sms.address.toByteArray().size + 40L
            if (sms.address.isNotBlank()) addresses += sms.address
            // A display date that is not positive is left out of oldest and latest, so both stay
            // null when no message has a positive date.
            val date = sms.displayDate.takeIf { it > 0 } ?: return
            oldest = minOf(oldest ?: date, date)
            latest = maxOf(latest ?: date, date)
        }

        fun result() = SmsPreview(count, addresses.size, oldest, latest, bytes)
    }
}
