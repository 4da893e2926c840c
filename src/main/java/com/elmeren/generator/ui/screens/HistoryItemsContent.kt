/*
 * Draws the element at a lazy-list index as a HistoryRecordCard, passing the record together with
 * its kind.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elmeren.generator.data.CallHistoryRecord

@Suppress("UNCHECKED_CAST")
internal class HistoryItemsContent(
    private val items: List<*>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be in range, and a non-CallHistoryRecord element throws
        // ClassCastException here.
        val record = items[index] as CallHistoryRecord
        HistoryRecordCard(record, record.kind)
    }
}
