/*
 * Suspends until the list has finished animating to the target index.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * 以动画滚动到目标下标的列表项。
 */
internal suspend fun scrollToItem(listState: LazyListState, target: Int) {
    listState.animateScrollToItem(target)
}
