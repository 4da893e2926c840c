/*
 * One SMS record that packs to a positional JSON array for encrypted storage and unpacks in the
 * same field order. identityFields normalizes the sender and timestamp, and identity serializes
 * them so equal messages hash to the same lookup key.
 */
package com.elmeren.generator.data

import android.provider.Telephony
import org.json.JSONArray

data class BackupSms(
    val address: String,
    val body: String,
    val date: Long,
    val sentDate: Long,
    val type: Int,
    val read: Int,
    val seen: Int,
    val status: Int
) {
    fun pack(): ByteArray = JSONArray()
        .put(address)
        .put(body)
        .put(date)
        .put(sentDate)
        .put(type)
        .put(read)
        .put(seen)
        .put(status)
        .toString()
        .toByteArray(Charsets.UTF_8)

    fun identityFields(): SmsIdentity {
        // Only addresses made of digits, plus, space, hyphen and parentheses are normalized; other
        // addresses are just trimmed.
        val sender = address.let { value ->
            if (value.all { it.isDigit() || it in "+ -()" }) value.filter(Char::isDigit).let { digits ->
                when {
                    // Example: "+86 138 0000 0000" filters to the 13 digits "8613800000000" and
                    // becomes "13800000000".
                    digits.length == 13 && digits.startsWith("861") -> digits.drop(2)
                    // "008613800000000" has 15 digits and likewise drops four to "13800000000",
                    // matching the case above.
                    digits.length == 15 && digits.startsWith("00861") -> digits.drop(4)
                    // Other plus-prefixed numbers keep one leading plus before the bare digits.
                    value.trimStart().startsWith("+") -> "+$digits"
                    else -> digits
                }
            }
            else value.trim()
        }
        // The received date is preferred and the sent date is used only when it is zero or
        // negative.
        return SmsIdentity(sender, body, date.takeIf { it > 0 } ?: sentDate, type)
    }

    fun identity(): ByteArray = with(identityFields()) {
        JSONArray().put(sender).put(body).put(stamp).put(type).toString()
            .toByteArray(Charsets.UTF_8)
    }

    // Outgoing messages show their sent time when one is recorded.
    val displayDate: Long get() = if (type == Telephony.Sms.MESSAGE_TYPE_SENT && sentDate > 0) sentDate else date

    fun getDirection(): String = when (type) {
        Telephony.Sms.MESSAGE_TYPE_INBOX -> "收到"
        Telephony.Sms.MESSAGE_TYPE_SENT -> "发出"
        Telephony.Sms.MESSAGE_TYPE_DRAFT -> "草稿"
        Telephony.Sms.MESSAGE_TYPE_FAILED -> "发送失败"
        else -> "其他"
    }

    /**
     * Only inbox and sent messages count as restorable; drafts, failed and others do not.
     */
    val restorable: Boolean get() = type == Telephony.Sms.MESSAGE_TYPE_INBOX || type == Telephony.Sms.MESSAGE_TYPE_SENT

    companion object {
        /**
         * Fields are read by index in the exact order pack writes them.
         */
        fun unpack(bytes: ByteArray): BackupSms {
            val root = JSONArray(String(bytes, Charsets.UTF_8))
            return BackupSms(
                root.getString(0),
                root.getString(1),
                root.getLong(2),
                root.getLong(3),
                root.getInt(4),
                root.getInt(5),
                root.getInt(6),
                root.getInt(7),
            )
        }
    }
}
