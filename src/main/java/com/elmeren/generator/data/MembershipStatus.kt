/*
 * Works out membership state either from stored flags and yyyy-MM-dd strings or from a server
 * expiry timestamp. Display and comparison dates use the Asia/Shanghai zone. Because the date
 * strings are compared as text, that order is right only for this zero-padded format, which
 * isMembershipDate checks.
 */
package com.elmeren.generator.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class MembershipStatus(
    val isActive: Boolean,
    val validity: String,
) {
    val label: String get() = "会员状态：$validity"
}

/**
 * Precedence runs lifetime first, then any known expiry date, then the legacy flag.
 */
internal fun resolveMembershipStatus(
    legacyVip: Boolean,
    lifetime: Boolean,
    expiresOn: String?,
    today: String,
): MembershipStatus = when {
    lifetime -> MembershipStatus(true, "永久有效")
    // Plain string comparison, so an expiry equal to today still counts as active.
    expiresOn != null && expiresOn >= today -> MembershipStatus(true, expiresOn)
    expiresOn != null -> MembershipStatus(false, "已到期")
    legacyVip -> MembershipStatus(true, "有效期待同步")
    else -> MembershipStatus(false, "未开通")
}

/**
 * Strictly parses a UTC timestamp with exactly three millisecond digits and a literal Z. The value
 * must format back to the identical string, and any failure yields null.
 */
internal fun serverMembershipExpiry(value: String): Long? = runCatching {
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }
    format.parse(value)?.takeIf { format.format(it) == value }?.time
}.getOrNull()

internal fun membershipWithExpiry(expiresAt: Long, now: Long = System.currentTimeMillis()): MembershipStatus =
    if (expiresAt <= now) {
        MembershipStatus(false, "已到期")
    } else {
        MembershipStatus(true, membershipDateFormat().format(Date(expiresAt)))
    }

/**
 * A new instance is built on each call, since SimpleDateFormat is not thread-safe.
 */
private fun membershipDateFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
    isLenient = false
    timeZone = TimeZone.getTimeZone("Asia/Shanghai")
}

internal fun membershipToday(): String = membershipDateFormat().format(Date())

internal fun isMembershipDate(value: String): Boolean = runCatching {
    val format = membershipDateFormat()
    // The round-trip check rejects forms that parse but are not zero-padded, such as a
    // single-digit month.
    format.parse(value)?.let(format::format) == value
}.getOrDefault(false)
