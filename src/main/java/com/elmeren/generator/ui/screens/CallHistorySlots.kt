/*
 * Fixed slot contents for the call-history screen: button labels, the delete dialog's title and
 * body, the back icon, list status messages and section titles. Each one is a composable lambda
 * typed with the receiver its slot expects. Button content gets RowScope, list items get
 * LazyItemScope, and dialog and icon slots take no receiver. Most of them forward to a composable
 * or a Text with fixed wording. Only the two section titles set their own colour and style here.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Top-level vals are built once, so every caller shares one lambda instance across recompositions.
 */
internal val summaryButtonLabel: @Composable RowScope.() -> Unit = { SummaryButtonText() }

internal val hideInAppLabel: @Composable RowScope.() -> Unit = { Text("仅在 App 内隐藏") }

internal val deleteFromSystemLabel: @Composable RowScope.() -> Unit = { DeleteFromSystemText() }

internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = { CancelDeleteText() }

internal val deleteDialogTitle: @Composable () -> Unit = {
    DeleteDialogTitleText()
}

internal val deleteDialogText: @Composable () -> Unit = {
    DeleteDialogBodyText()
}

internal val historyBackIcon: @Composable () -> Unit = {
    HistoryBackIcon()
}

internal val allowReadCallLogLabel: @Composable RowScope.() -> Unit = { AllowReadCallLogText() }

internal val openSystemSettingsLabel: @Composable RowScope.() -> Unit = { Text("去系统设置") }

internal val readingHistoryMessage: @Composable LazyItemScope.() -> Unit = { HistoryMessage("正在读取通话记录") }

internal val retryReadLabel: @Composable RowScope.() -> Unit = { Text("重试") }

internal val noHistoryMessage: @Composable LazyItemScope.() -> Unit = { HistoryMessage("暂无通话记录") }

/**
 * The only title here with semibold weight; the call-details title below uses the same colour and
 * style at normal weight.
 */
internal val dailyDetailTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        "按日明细",
        color = AppInk,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Shown in place of the daily rows when the 30-day window has no calls, distinct from the
 * screen-wide empty message above.
 */
internal val noRecentCallsMessage: @Composable LazyItemScope.() -> Unit = { HistoryMessage("最近 30 天暂无通话") }

internal val callDetailsTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        "通话明细",
        color = AppInk,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Draws nothing, for a slot typed as a composable that must be given but should stay empty.
 */
internal val noNavigationIcon: @Composable () -> Unit = {}
