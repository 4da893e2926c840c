/*
 * Hides the custom time sheet by passing false to setShowCustomTimeSheet.
 */
package com.elmeren.generator.ui.screens

/** 关闭自定义时间选择弹窗 */
internal class CustomTimeSheetDismissAction(
    private val setShowCustomTimeSheet: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() = setShowCustomTimeSheet(false)
}
