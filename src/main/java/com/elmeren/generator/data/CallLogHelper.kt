/*
 * Writes synthetic entries into the system call log and reports the outcome as a WriteResult
 * instead of throwing. insertCallRecord first checks the number and the WRITE_CALL_LOG permission.
 * It then derives the call type and duration from the incoming and answered flags and fills the
 * standard columns, device-dependent extras and SIM account fields. insertWithCompatibleFields
 * inserts the values, removing optional columns the provider rejects and retrying. A recording is
 * attached only after a row exists, using that row's URI.
 */
package com.elmeren.generator.data

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.util.Log
import androidx.core.content.ContextCompat
import com.elmeren.generator.data.recording.XiaomiCallRecordingTool

object CallLogHelper {
    /**
     * WRITTEN is the only success value; every other value means no row was inserted.
     */
    enum class WriteResult {
        WRITTEN,
        SIM_UNAVAILABLE,
        ACCESS_DENIED,
        PROVIDER_REJECTED
    }

    /**
     * Only these columns may be dropped on retry; if the provider rejects any other column, the
     * insert fails.
     */
    private val optionalColumns = setOf("call_type", "simid", "phone_account_address", "features")
    /**
     * Captures the rejected column name from the provider's error text, e.g. "table calls has no
     * column named simid" yields "simid".
     */
    private val rejectedColumnPattern = Regex(
        """(?:no column named|no such column:|unknown column:?|invalid column:?|unsupported column:?|invalid key:?)\s+['"`]?([a-z_]+)""",
        RegexOption.IGNORE_CASE
    )

    fun insertCallRecord(
        context: Context,
        number: String,
        name: String?,
        isIncoming: Boolean,
        isAnswered: Boolean,
        callTimeMillis: Long,
        durationSeconds: Int,
        simSlotIndex: Int,
        recordingUri: Uri? = null,
        recordingName: String = "",
        markNew: Boolean = false,
        geocodedLocation: String? = null
    ): WriteResult {
        if (number.isBlank()) return WriteResult.PROVIDER_REJECTED
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return WriteResult.ACCESS_DENIED
        }

        // isAnswered only matters for incoming calls. An unanswered incoming call becomes MISSED,
        // and an outgoing call stays OUTGOING either way.
        val callType = when {
            isIncoming && isAnswered -> CallLog.Calls.INCOMING_TYPE
            isIncoming -> CallLog.Calls.MISSED_TYPE
            else -> CallLog.Calls.OUTGOING_TYPE
        }
        // Unanswered calls are stored with zero duration, e.g. an unanswered outgoing call passed
        // with 30 seconds is written with 0.
        val actualDuration = if (isAnswered) durationSeconds else 0

        val values = ContentValues().apply {
            put(CallLog.Calls.NUMBER, number.trim())
            put(CallLog.Calls.CACHED_NAME, name ?: "")
            put(CallLog.Calls.TYPE, callType)
            put(CallLog.Calls.DATE, callTimeMillis)
            put(CallLog.Calls.DURATION, actualDuration)
            put(CallLog.Calls.NEW, if (markNew) 1 else 0)
            geocodedLocation?.trim()?.takeIf(String::isNotEmpty)?.let {
                put(CallLog.Calls.GEOCODED_LOCATION, it)
            }

            // Vendor-specific columns; dropped again on insert if the provider rejects them
            when {
                XiaomiCallRecordingTool.isHuaweiDevice() || XiaomiCallRecordingTool.isHonorDevice() -> {
                    put("call_type", 1)
                    // The second flag bit is added only when the stored duration is nonzero, so it
                    // relies on actualDuration computed above.
                    put("features", 0x40 or if (actualDuration > 0) 0x4 else 0)
                }
                XiaomiCallRecordingTool.isOppoDevice() -> {
                    put("features", 0x40 or if (actualDuration > 0) 0x4 else 0)
                }
            }

            // writeFields adds the SIM account columns to this ContentValues. A false result
            // returns from insertCallRecord itself, before anything is inserted.
            if (!CallSimAccounts.writeFields(context, this, simSlotIndex)) {
                return WriteResult.SIM_UNAVAILABLE
            }
        }

        // A null URI from the provider counts as a rejection. SecurityException is caught before
        // RuntimeException so that it maps to ACCESS_DENIED.
        val insertedUri = try {
            insertWithCompatibleFields(context, values) ?: return WriteResult.PROVIDER_REJECTED
        } catch (_: SecurityException) {
            return WriteResult.ACCESS_DENIED
        } catch (error: RuntimeException) {
            Log.w("CallLogHelper", "Call log insert rejected: ${error.javaClass.simpleName}")
            return WriteResult.PROVIDER_REJECTED
        }

        // The recording step runs only after a successful insert, and its return value does not
        // change the WRITTEN result.
        recordingUri?.let {
            XiaomiCallRecordingTool.insertSelectedRecording(
                context,
                number,
                name,
                callTimeMillis,
                insertedUri,
                it,
                recordingName
            )
        }

        return WriteResult.WRITTEN
    }

    // Retries the insert, removing each optional column the provider reports as unknown
    private fun insertWithCompatibleFields(context: Context, values: ContentValues): Uri? {
        // The loop ends on a successful insert or on a thrown exception. Each retry removes one
        // listed column, and a column already removed fails containsKey, so there can be at most
        // four retries.
        while (true) {
            try {
                return context.contentResolver.insert(CallLog.Calls.CONTENT_URI, values)
            } catch (error: SecurityException) {
                // Rethrown unchanged so that insertCallRecord maps it to ACCESS_DENIED.
                throw error
            } catch (error: RuntimeException) {
                val message = error.message.orEmpty()
                val column = rejectedColumnPattern.find(message)?.groupValues?.get(1)
                // When the message does not match the pattern, column is null and not in the set,
                // so the error is rethrown.
                if (column in optionalColumns && values.containsKey(column)) {
                    values.remove(column)
                } else {
                    throw error
                }
            }
        }
    }

    fun getRandomDurationInRange(minSec: Int, maxSec: Int): Int {
        // Both bounds are inclusive. Equal or reversed bounds return minSec, e.g. (30, 10) gives
        // 30.
        return if (minSec >= maxSec) minSec else (minSec..maxSec).random()
    }
}
