package com.elmeren.generator.data

/** One SMS paired with its key. */
data class StoredSms(val key: String, val sms: BackupSms)
