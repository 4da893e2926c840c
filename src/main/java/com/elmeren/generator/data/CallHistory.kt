/*
 * Date and duration helpers for showing call history.
 */
package com.elmeren.generator.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun recentCallStart(now: Long): Long {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = now
    // Midnight 29 days back, in the default time zone, so the window covers today plus the 29 days
    // before.
    calendar.add(Calendar.DAY_OF_YEAR, -29)
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

fun callHistoryDate(time: Long, pattern: String): String =
    SimpleDateFormat(pattern, Locale.CHINA).format(Date(time))

fun callHistoryDuration(seconds: Long): String {
    return when {
        // For example, 3725 becomes "1 小时 2 分 5 秒".
        seconds >= 3_600L -> "${seconds / 3_600} 小时 ${(seconds / 60) % 60} 分 ${seconds % 60} 秒"
        seconds >= 60L -> "${seconds / 60} 分 ${seconds % 60} 秒"
        else -> "$seconds 秒"
    }
}
