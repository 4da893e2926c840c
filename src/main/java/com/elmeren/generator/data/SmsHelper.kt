/*
 * Checks whether the app holds the default SMS role and writes single messages into the system SMS
 * provider. insertSms derives both the provider folder and the message type from the same two
 * flags, builds one row of columns, and reports the outcome as a boolean instead of throwing.
 */
package com.elmeren.generator.data

import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Telephony

/**
 * SMS provider helper.
 */
object SmsHelper {

    private const val COL_ADDRESS = "address"
    private const val COL_BODY = "body"
    private const val COL_DATE = "date"
    private const val COL_DATE_SENT = "date_sent"
    private const val COL_READ = "read"
    private const val COL_SEEN = "seen"
    private const val COL_TYPE = "type"
    private const val COL_STATUS = "status"
    private const val COL_SUB_ID = "sub_id"

    private val SMS_FAILED_CONTENT_URI: Uri        = Uri.parse("content://sms/failed")

    /**
     * On Q and later, a held SMS role returns true at once; otherwise, or on older versions, it
     * compares the default SMS package with this app's package name.
     */
    fun isDefaultSmsApp(context: Context): Boolean {
        val pkg = context.packageName
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = context.getSystemService(RoleManager::class.java)
            if (roleManager?.isRoleHeld(RoleManager.ROLE_SMS) == true) return true
        }
        return Telephony.Sms.getDefaultSmsPackage(context) == pkg
    }

    fun insertSms(
        context: Context,
        address: String,
        body: String,
        dateMillis: Long,
        isIncoming: Boolean,
        sendSuccess: Boolean,
        subscriptionId: Int? = null
    ): Boolean {
        // isIncoming takes priority over sendSuccess: isIncoming=true with sendSuccess=false still
        // goes to the inbox, and only an outgoing message with sendSuccess=false goes to the
        // failed folder.
        val uri = when {
            isIncoming  -> Telephony.Sms.Inbox.CONTENT_URI
            sendSuccess -> Telephony.Sms.Sent.CONTENT_URI
            else        -> SMS_FAILED_CONTENT_URI
        }
        // Uses the same branch order as the uri choice above, so the type column always matches
        // the folder the row is written to.
        val type = when {
            isIncoming  -> Telephony.Sms.MESSAGE_TYPE_INBOX
            sendSuccess -> Telephony.Sms.MESSAGE_TYPE_SENT
            else        -> Telephony.Sms.MESSAGE_TYPE_FAILED
        }

        val values = ContentValues().apply {
            put(COL_ADDRESS,   address)
            put(COL_BODY,      body)
            put(COL_DATE,      dateMillis)
            // Incoming rows get 0 for date_sent, while outgoing rows reuse dateMillis, so their
            // sent and stored times are equal.
            put(COL_DATE_SENT, if (isIncoming) 0L else dateMillis)
            put(COL_READ,      1)   // 已读
            put(COL_SEEN,      1)
            put(COL_TYPE,      type)
            put(COL_STATUS,    Telephony.Sms.STATUS_NONE)
            // 指定卡槽 ID；null 时不写入
            if (subscriptionId != null) put(COL_SUB_ID, subscriptionId)
        }

        // A null uri from insert gives false, and any exception thrown by the provider is caught
        // and also gives false.
        return try {
            context.contentResolver.insert(uri, values) != null
        } catch (_: Exception) {
            false
        }
    }

}
