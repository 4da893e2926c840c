package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Top-level vals are built once, so every caller shares one lambda instance across recompositions.
 * The suppression covers only this first property.
 */
@Suppress("ktlint:standard:property-naming")
internal val `lambda-1`: @Composable RowScope.() -> Unit = { CallHistoryScreenLambda1() }

internal val `lambda-2`: @Composable RowScope.() -> Unit = { Text("仅在 App 内隐藏") }

internal val `lambda-3`: @Composable RowScope.() -> Unit = { CallHistoryScreenLambda10() }

internal val `lambda-4`: @Composable RowScope.() -> Unit = { CallHistoryScreenLambda11() }

internal val `lambda-5`: @Composable () -> Unit = {
    CallHistoryScreenLambda12()
}

internal val `lambda-6`: @Composable () -> Unit = {
    CallHistoryScreenLambda13()
}

internal val `lambda-7`: @Composable () -> Unit = {
    CallHistoryScreenLambda14()
}

internal val `lambda-8`: @Composable RowScope.() -> Unit = { CallHistoryScreenLambda15() }

internal val `lambda-9`: @Composable RowScope.() -> Unit = { Text("去系统设置") }

/**
 * The LazyItemScope receiver lets these go straight into item { } of a lazy list. The RowScope
 * ones fit row-shaped slots such as button content.
 */
internal val `lambda-10`: @Composable LazyItemScope.() -> Unit = { HistoryMessage("正在读取通话记录") }

internal val `lambda-11`: @Composable RowScope.() -> Unit = { Text("重试") }

internal val `lambda-12`: @Composable LazyItemScope.() -> Unit = { HistoryMessage("暂无通话记录") }

internal val `lambda-13`: @Composable LazyItemScope.() -> Unit = {
    Text(
        "按日明细",
        color = AppInk,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}

internal val `lambda-14`: @Composable LazyItemScope.() -> Unit = { HistoryMessage("最近 30 天暂无通话") }

internal val `lambda-15`: @Composable LazyItemScope.() -> Unit = {
    Text(
        "通话明细",
        color = AppInk,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Renders nothing; it fills a slot that must take a composable but should stay empty.
 */
internal val `lambda-16`: @Composable () -> Unit = {}
