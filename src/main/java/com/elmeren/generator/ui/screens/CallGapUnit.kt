/*
 * Gap units pairing a label, seconds per unit and a limit value.
 */
package com.elmeren.generator.ui.screens

enum class CallGapUnit(val label: String, val seconds: Int, val limit: Int) {
    SECONDS("秒", 1, 60), MINUTES("分钟", 60, 120), HOURS("小时", 3600, 24)
}
