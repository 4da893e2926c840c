package com.elmeren.generator.ui.screens

/** Interval unit with its display label, length in seconds and largest selectable value. */
enum class SmsIntervalUnit(val label: String, val seconds: Int, val maxValue: Int) {
    /**
     * seconds is the multiplier: 5 MINUTES is 5 × 60 = 300 seconds.
     */
    SECONDS("秒", 1, 60),
    MINUTES("分钟", 60, 60),
    HOURS("小时", 3600, 24),
}
