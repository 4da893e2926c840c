/*
 * Reads the picked date and time from the suppliers when invoked, converts them to a local-time
 * millisecond timestamp, stores it, selects time option 3 and hides the sheet.
 */
package com.elmeren.generator.ui.screens

import java.util.Calendar

/**
 * 自定义短信时间确认：将所选年月日时分拼成毫秒时间戳，写入自定义时间选项并关闭弹窗。
 */
internal class CustomTimeConfirmAction(
    private val selectedYear: () -> Int,
    private val selectedMonth: () -> Int,
    private val selectedDay: () -> Int,
    private val selectedHour: () -> Int,
    private val selectedMinute: () -> Int,
    private val setSmsTimeOption: (Int) -> Unit,
    private val setCustomSmsTimeMs: (Long) -> Unit,
    private val setShowCustomTimeSheet: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Month is taken as 1-based, since Calendar months start at 0; seconds and milliseconds
        // are zeroed to give a whole minute.
        val cal = Calendar.getInstance().apply {
            set(Calendar.YEAR, selectedYear())
            set(Calendar.MONTH, selectedMonth() - 1)
            set(Calendar.DAY_OF_MONTH, selectedDay())
            set(Calendar.HOUR_OF_DAY, selectedHour())
            set(Calendar.MINUTE, selectedMinute())
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        setCustomSmsTimeMs(cal.timeInMillis)
        setSmsTimeOption(3)
        setShowCustomTimeSheet(false)
    }
}
