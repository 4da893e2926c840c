/*
 * Reads the device call log into CallHistoryRecord objects, newest first, and adds a hide list
 * kept in the app's own preferences. read builds the records from the system provider. hide stores
 * each record's storageKey, and visible filters those keys out, so hiding never changes the system
 * log. deleteSystem removes rows from the system log itself. Hiding and deleting are independent,
 * so a deleted record's key stays in the hidden set.
 */
package com.elmeren.generator.data

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.provider.CallLog

class CallHistoryRepository(context: Context) {
    private val resolver: ContentResolver = context.contentResolver
    private val preferences = context.getSharedPreferences("call_history_visibility", Context.MODE_PRIVATE)

    fun read(): List<CallHistoryRecord> {
        val projection = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.NUMBER_PRESENTATION
        )
        // Sorting by _ID after DATE keeps rows with equal timestamps in a fixed order. A null
        // cursor becomes an IllegalStateException rather than an empty list, so callers can tell
        // an empty log from an unreadable one.
        return resolver.query(CallLog.Calls.CONTENT_URI, projection, null, null, "${CallLog.Calls.DATE} DESC, ${CallLog.Calls._ID} DESC")?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Number and name are only exposed when the presentation is allowed (or unknown)
                    val visible = cursor.isNull(6) || cursor.getInt(6) == CallLog.Calls.PRESENTATION_ALLOWED
                    add(
                        CallHistoryRecord(
                            id = cursor.getLong(0),
                            number = if (visible) cursor.getString(1).orEmpty().trim() else "",
                            name = if (visible) cursor.getString(2).orEmpty().trim() else "",
                            time = cursor.getLong(3),
                            seconds = cursor.getLong(4).coerceAtLeast(0L),
                            type = cursor.getInt(5)
                        )
                    )
                }
            }
        } ?: throw IllegalStateException("通话记录暂时无法读取")
    }

    fun visible(records: List<CallHistoryRecord>): List<CallHistoryRecord> {
        val hidden = preferences.getStringSet("hidden", emptySet()).orEmpty()
        return records.filterNot { it.storageKey in hidden }
    }

    fun hide(records: List<CallHistoryRecord>) {
        // A new set is built with plus instead of changing the set returned by getStringSet.
        // commit writes synchronously, and a false result makes check throw IllegalStateException.
        val next = preferences.getStringSet("hidden", emptySet()).orEmpty() + records.map { it.storageKey }
        check(preferences.edit().putStringSet("hidden", next).commit()) { "无法保存隐藏状态" }
    }

    fun deleteSystem(records: List<CallHistoryRecord>): Int {
        var deleted = 0
        for (record in records) {
            // Matching on both _ID and DATE stops a row from being deleted when its id now belongs
            // to a different call. The first exception ends the loop, so the count covers only the
            // rows deleted before the failure.
            deleted += runCatching {
                resolver.delete(
                    CallLog.Calls.CONTENT_URI,
                    "${CallLog.Calls._ID} = ? AND ${CallLog.Calls.DATE} = ?",
                    arrayOf(record.id.toString(), record.time.toString())
                )
            }.getOrNull() ?: break
        }
        return deleted
    }
}
