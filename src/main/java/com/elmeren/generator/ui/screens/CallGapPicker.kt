/*
 * Three gap picker modes, each carrying a display title string.
 */
package com.elmeren.generator.ui.screens

internal enum class CallGapPicker(val title: String) {
    REPEAT("重复拨打"),
    SINGLE_INTERVAL("拨打间隔"),
    BATCH_INTERVAL("自定义拨打间隔"),
}
