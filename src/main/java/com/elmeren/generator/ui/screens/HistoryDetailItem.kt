/*
 * Wraps a lazy-list item lambda as a class that draws one HistoryCard, with HistoryCardContent for
 * the selected record and calls as its body.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeren.generator.data.CallHistoryRecord

internal class HistoryDetailItem(
    private val selected: CallHistoryRecord,
    private val calls: List<CallHistoryRecord>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        HistoryCard { HistoryCardContent(selected, calls)() }
    }
}
