/*
 * Keeps an encrypted SQLite archive of system contacts, stores backups as sets of archived keys,
 * and restores chosen contacts into the address book. Each contact is stored once as a sealed
 * blob, keyed by a fingerprint of its encoding. current_contacts holds the keys from the latest
 * import, and backup_rows holds the keys of each backup. import, rows and backup lock on
 * ContactArchiveRuntime and share its cached current list, while history and restore take no lock.
 */
package com.elmeren.generator.data

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.provider.ContactsContract
import androidx.core.database.sqlite.transaction
import java.io.File
import java.text.Collator
import java.util.Locale

/**
 * Normalizes numbers so that different spellings share one key. "+86 138 0013 8000" has 13 digits
 * starting with 861, so two are dropped, giving "13800138000". "0086 13800138000" has 15 digits,
 * so four are dropped, giving the same key. "0044 20" becomes "+4420" and "+1 555" becomes
 * "+1555". Any other input keeps only its digits, which is empty when there are none.
 */
fun contactPhoneKey(value: String): String {
    val digits = value.filter(Char::isDigit)
    return when {
        digits.length == 13 && digits.startsWith("861") -> digits.drop(2)
        digits.length == 15 && digits.startsWith("00861") -> digits.drop(4)
        digits.startsWith("00") && digits.length > 4 -> "+${digits.drop(2)}"
        value.trimStart().startsWith("+") -> "+$digits"
        else -> digits
    }
}

class ContactArchiveStore(context: Context) {
    private val app = context.applicationContext

    /**
     * Opens the file on every call, and callers must close it, as each use here does. Version 0
     * marks a new file, so the four tables are created and the version is set to 1 in one
     * transaction. If setup fails, the handle is closed before the error is rethrown.
     */
    private fun database(): SQLiteDatabase {
        val database = SQLiteDatabase.openOrCreateDatabase(File(app.noBackupFilesDir, "contacts_archive.sqlite"), null)
        try {
            if (database.version == 0) {
                database.transaction {
                    execSQL("CREATE TABLE IF NOT EXISTS records (k TEXT PRIMARY KEY NOT NULL, sealed BLOB NOT NULL)")
                    execSQL("CREATE TABLE IF NOT EXISTS current_contacts (k TEXT PRIMARY KEY NOT NULL)")
                    execSQL("CREATE TABLE IF NOT EXISTS backups (id INTEGER PRIMARY KEY, created INTEGER NOT NULL, count INTEGER NOT NULL)")
                    execSQL("CREATE TABLE IF NOT EXISTS backup_rows (backup_id INTEGER NOT NULL, k TEXT NOT NULL, PRIMARY KEY(backup_id,k))")
                    database.version = 1
                }
            }
            return database
        } catch (error: Exception) {
            database.close()
            throw error
        }
    }

    /**
     * One query reads all name, phone and email rows and groups them by contact id in first-seen
     * order. The display name wins, and the structured name fills it only when it is blank. Phones
     * are deduplicated by contactPhoneKey and emails case-insensitively, each keeping the first
     * spelling. A null cursor throws, and contacts with no name, phone or email are dropped.
     */
    private fun deviceContacts(): List<ArchivedContact> {
        val scratch = linkedMapOf<Long, ContactBuilder>()
        val projection = arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DATA1
        )
        val selection = "${ContactsContract.Data.MIMETYPE} IN (?,?,?)"
        val arguments = arrayOf(
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        )
        app.contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, arguments, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val value = cursor.getString(3)?.trim().orEmpty()
                // The builder is created before the blank check, so a contact whose rows are all
                // blank still gets an entry that is filtered out later.
                val builder = scratch.getOrPut(cursor.getLong(0)) { ContactBuilder(cursor.getString(1)?.trim().orEmpty()) }
                if (value.isBlank()) continue
                when (cursor.getString(2)) {
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> if (builder.name.isBlank()) builder.name = value
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> builder.phones.putIfAbsent(contactPhoneKey(value).ifBlank { value }, value)
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> builder.emails.putIfAbsent(value.lowercase(), value)
                }
            }
        } ?: error("无法读取系统通讯录")
        return scratch.values.map { ArchivedContact(it.name, it.phones.values.sorted(), it.emails.values.sorted()) }
            .filterNot { it.name.isBlank() && it.phones.isEmpty() && it.emails.isEmpty() }
    }

    private class ContactBuilder(var name: String) {
        val phones = linkedMapOf<String, String>()
        val emails = linkedMapOf<String, String>()
    }

    /**
     * Orders rows by contact label using Chinese collation.
     */
    private fun sorted(rows: List<ContactArchiveRow>): List<ContactArchiveRow> {
        val collator = Collator.getInstance(Locale.CHINA)
        return rows.sortedWith { left, right -> collator.compare(left.contact.label, right.contact.label) }
    }

    /**
     * Device contacts are read before the database opens, so a read failure leaves the archive
     * untouched. Keys already stored are skipped, since inserting them again would break the
     * primary key. Identical contacts share one fingerprint and count once. The cache is replaced
     * only after the transaction commits.
     */
    fun import(progress: (Int, Int) -> Unit): ContactImportResult = synchronized(ContactArchiveRuntime) {
        val contacts = deviceContacts()
        val crypto = ContactArchiveRuntime.keys.crypto(app.noBackupFilesDir)
        val current = linkedMapOf<String, ContactArchiveRow>()
        database().use { database ->
            val existing = database.rawQuery("SELECT k FROM records", null).use { cursor -> mutableSetOf<String>().apply { while (cursor.moveToNext()) add(cursor.getString(0)) } }
            database.transaction {
                delete("current_contacts", null, null)
                compileStatement("INSERT INTO current_contacts (k) VALUES (?)").use { currentRows ->
                    compileStatement("INSERT INTO records (k,sealed) VALUES (?,?)").use { records ->
                        contacts.forEachIndexed { index, contact ->
                            val encoded = contact.encode()
                            val key = crypto.fingerprint(encoded)
                            if (current.putIfAbsent(key, ContactArchiveRow(key, contact)) == null) {
                                if (key !in existing) {
                                    records.bindString(1, key)
                                    records.bindBlob(2, crypto.encrypt(key, encoded))
                                    records.executeInsert()
                                }
                                currentRows.bindString(1, key)
                                currentRows.executeInsert()
                            }
                            // Progress fires every 64 contacts and at the end, so 130 contacts
                            // report 64, 128 and 130, and no contacts report nothing.
                            if ((index + 1) % 64 == 0 || index == contacts.lastIndex) progress(index + 1, contacts.size)
                        }
                    }
                }
                // Drop sealed records no longer referenced by the current set or any backup
                execSQL("DELETE FROM records WHERE k NOT IN (SELECT k FROM current_contacts UNION SELECT k FROM backup_rows)")
            }
        }
        ContactArchiveRuntime.current = sorted(current.values.toList())
        ContactImportResult(current.size, current.values.count { it.contact.phones.isNotEmpty() })
    }

    /**
     * The current set comes from the cache when it is loaded; otherwise it is read and then
     * cached. Backups are always read from the database and are never cached. The crypto object is
     * built only when at least one row exists.
     */
    fun rows(backup: Long? = null): List<ContactArchiveRow> = synchronized(ContactArchiveRuntime) {
        ContactArchiveRuntime.current?.takeIf { backup == null }?.let { return it }
        return database().use { database ->
            database.rawQuery(
                if (backup == null) "SELECT r.k,r.sealed FROM current_contacts c JOIN records r ON r.k=c.k" else "SELECT r.k,r.sealed FROM backup_rows b JOIN records r ON r.k=b.k WHERE b.backup_id=?",
                if (backup == null) null else arrayOf(backup.toString())
            ).use { cursor ->
                val rows = mutableListOf<ContactArchiveRow>()
                if (cursor.moveToFirst()) {
                    val crypto = ContactArchiveRuntime.keys.crypto(app.noBackupFilesDir)
                    do {
                        val key = cursor.getString(0)
                        rows += ContactArchiveRow(key, ArchivedContact.decode(crypto.decryptBytes(key, cursor.getBlob(1))))
                    } while (cursor.moveToNext())
                }
                sorted(rows).also { if (backup == null) ContactArchiveRuntime.current = it }
            }
        }
    }

    /**
     * Lists backups newest first by id.
     */
    fun history(): List<ContactBackup> = database().use { database ->
        database.rawQuery("SELECT id,created,count FROM backups ORDER BY id DESC", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(ContactBackup(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2))) }
        }
    }

    /**
     * An empty key set throws IllegalArgumentException. A key is copied only while it is still in
     * current_contacts. Any key that copies no row throws, which rolls back the whole transaction,
     * including the backups row.
     */
    fun backup(keys: Set<String>, progress: (Int, Int) -> Unit) = synchronized(ContactArchiveRuntime) {
        require(keys.isNotEmpty())
        database().use { database -> database.transaction {
            val identifier = insertOrThrow("backups", null, ContentValues().apply { put("created", System.currentTimeMillis()); put("count", keys.size) })
            compileStatement("INSERT INTO backup_rows (backup_id,k) SELECT ?,k FROM current_contacts WHERE k=?").use { copied ->
                keys.forEachIndexed { index, key ->
                    copied.bindLong(1, identifier)
                    copied.bindString(2, key)
                    if (copied.executeUpdateDelete() != 1) error("所选联系人已变更")
                    if ((index + 1) % 64 == 0 || index == keys.size - 1) progress(index + 1, keys.size)
                }
            }
        } }
    }

    /**
     * Contacts already on the device, according to ContactDuplicateIndex, are skipped, and the
     * others are queued and inserted in batches by flush. SecurityException propagates, while
     * other insert failures put contacts in the failed list.
     */
    fun restore(selected: List<ArchivedContact>, progress: (Int, Int) -> Unit): ContactRestoreResult {
        val duplicates = ContactDuplicateIndex()
        deviceContacts().forEach(duplicates::add)
        val restored = mutableListOf<ArchivedContact>()
        val skipped = mutableListOf<ArchivedContact>()
        val failed = mutableListOf<ArchivedContact>()
        val pending = mutableListOf<ArchivedContact>()
        var processed = 0
        var count = 0
        var pendingDuplicates = ContactDuplicateIndex()

        // Inserts the pending batch; on failure retries contact by contact against a fresh duplicate index
        fun flush() {
            if (pending.isEmpty()) return
            if (insertBatch(pending)) {
                restored += pending
                pending.forEach(duplicates::add)
            } else {
                // A failed batch may still have written some contacts, so re-reading the device
                // counts those as skipped instead of inserting them twice. The rest are then tried
                // one at a time.
                deviceContacts().forEach(duplicates::add)
                for (contact in pending) {
                    if (duplicates.contains(contact)) skipped += contact
                    else if (insertBatch(listOf(contact))) {
                        restored += contact
                        duplicates.add(contact)
                    } else failed += contact
                }
            }
            processed += pending.size
            pending.clear()
            count = 0
            pendingDuplicates = ContactDuplicateIndex()
            progress(processed, selected.size)
        }

        selected.forEach { contact ->
            val operations = 2 + contact.phones.size + contact.emails.size
            // Keep batches small and free of duplicates within themselves
            if (count + operations > 120) flush()
            // When a queued contact is matched again, the queue is flushed first. If the first
            // copy was inserted, the second then hits the updated index and is skipped.
            if (pendingDuplicates.contains(contact)) flush()
            if (duplicates.contains(contact)) {
                skipped += contact
                processed++
                if (processed % 64 == 0 || processed == selected.size) progress(processed, selected.size)
            } else {
                pending += contact
                pendingDuplicates.add(contact)
                count += operations
            }
        }
        flush()
        return ContactRestoreResult(restored, skipped, failed)
    }

    /**
     * Inserts one account-less raw contact per contact, with its data rows back-referencing that
     * operation's index. Success needs a URI from every operation. SecurityException is rethrown
     * so a missing permission reaches the caller, and other failures return false.
     */
    private fun insertBatch(contacts: List<ArchivedContact>): Boolean {
        val operations = arrayListOf<ContentProviderOperation>()
        contacts.forEach { contact ->
            val reference = operations.size
            operations += ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
            if (contact.name.isNotBlank()) operations.addDataRow(reference, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contact.name)
            contact.phones.forEach { operations.addDataRow(reference, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, it, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) }
            contact.emails.forEach { operations.addDataRow(reference, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, it, ContactsContract.CommonDataKinds.Email.TYPE_OTHER) }
        }
        return try {
            val results = app.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            results.size == operations.size && results.all { it.uri != null }
        } catch (error: SecurityException) {
            throw error
        } catch (error: Exception) {
            false
        }
    }

    /**
     * Phone.NUMBER and Phone.TYPE are the generic data1 and data2 columns, so one builder serves
     * name, phone and email rows. The type is set only when one is given.
     */
    private fun ArrayList<ContentProviderOperation>.addDataRow(reference: Int, mimeType: String, value: String, type: Int? = null) {
        val operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, reference)
            .withValue(ContactsContract.Data.MIMETYPE, mimeType)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, value)
        type?.let { operation.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, it) }
        add(operation.build())
    }
}
