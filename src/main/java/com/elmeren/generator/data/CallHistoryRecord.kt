/*
 * One call log row with derived keys and Chinese display labels.
 */
package com.elmeren.generator.data

import android.provider.CallLog
import android.telephony.PhoneNumberUtils

data class CallHistoryRecord(
    val id: Long,
    val number: String,
    val name: String,
    val time: Long,
    val seconds: Long,
    val type: Int,
) {
    val storageKey: String
        get() = "$id:$time"

    val numberKey: String
        get() {
            val normalized = PhoneNumberUtils.normalizeNumber(number)
            val key = normalized
                .removePrefix("+86")
                .let { value ->
                    if (Regex("1\\d{10}").matches(value)) {
                        value
                    } else normalized.ifBlank { number }
                }

            return when {
                // Rows with no number get a key unique to the row, so they are never grouped
                // together.
                key.isNotBlank() -> "number:$key"
                else -> "unknown:$storageKey"
            }
        }

    val title: String
        get() = name.ifBlank { number.ifBlank { "未知号码" } }

    /**
     * Only incoming, outgoing or externally answered calls with a nonzero duration count as
     * connected.
     */
    val connected: Boolean
        get() = seconds > 0 && type in CONNECTED_TYPES

    val kind: String
        get() = when (type) {
            CallLog.Calls.INCOMING_TYPE -> "来电"
            CallLog.Calls.OUTGOING_TYPE -> if (seconds > 0) "去电" else "去电未接通"
            CallLog.Calls.MISSED_TYPE -> "未接来电"
            CallLog.Calls.VOICEMAIL_TYPE -> "语音留言"
            CallLog.Calls.REJECTED_TYPE -> "已拒接"
            CallLog.Calls.BLOCKED_TYPE -> "已拦截"
            CallLog.Calls.ANSWERED_EXTERNALLY_TYPE -> "其他设备接听"
            else -> "其他通话"
        }

    private companion object {
        val CONNECTED_TYPES = setOf(
            CallLog.Calls.INCOMING_TYPE,
            CallLog.Calls.OUTGOING_TYPE,
            CallLog.Calls.ANSWERED_EXTERNALLY_TYPE,
        )
    }
}
