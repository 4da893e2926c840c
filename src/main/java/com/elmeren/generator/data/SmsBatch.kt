/*
 * Prepares an SMS batch by cleaning and capping the recipients, spacing record times by random
 * gaps, and picking one message text shared by all of them.
 */
package com.elmeren.generator.data

import kotlin.random.Random

internal const val SMS_BATCH_LIMIT = 100
internal const val SMS_MAX_INTERVAL_SECONDS = 24 * 60 * 60

/**
 * Trims names and numbers, drops blank numbers, keeps the first occurrence of each number, and
 * caps the result at 100 distinct recipients.
 */
internal fun smsBatchRecipients(contacts: List<BatchContact>): List<BatchContact> = contacts
    .asSequence()
    .map { BatchContact(it.name.trim(), it.number.trim()) }
    .filter { it.number.isNotEmpty() }
    // Deduplicate by the normalized phone key when it contains digits, otherwise by the raw number
    .distinctBy { contactPhoneKey(it.number).takeIf { key -> key.any(Char::isDigit) } ?: it.number }
    .take(SMS_BATCH_LIMIT)
    .toList()

internal fun smsRecordTimes(
    firstMillis: Long,
    count: Int,
    interval: IntRange,
    secondsPerUnit: Int = 1,
    random: Random = Random.Default
): List<Long> {
    var current = firstMillis
    // For example, start 0, interval 5..5, secondsPerUnit 60 and count 3 give 0, 300000 and
    // 600000.
    return List(count) { index ->
        if (index > 0) current += interval.random(random) * secondsPerUnit * 1000L
        current
    }
}

/**
 * If any recipient's number changes the text, that changed text becomes the body for all
 * recipients.
 */
internal fun sharedSmsBody(recipients: List<BatchContact>, body: String): String = recipients
    .asSequence()
    .map { OfficialServiceSmsAddresses.bodyWithDisclaimerIfNeeded(it.number, body) }
    .firstOrNull { it != body }
    ?: body
