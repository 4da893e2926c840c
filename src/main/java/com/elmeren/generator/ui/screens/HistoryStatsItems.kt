/*
 * Builds the rows of the statistics screen's lazy list: the overall summary arrives precomputed,
 * while each group's summary is built per row and cached until that group's record list changes.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember

import com.elmeren.generator.data.CallHistoryRecord
import com.elmeren.generator.data.HistorySummary

// Date range banner, overall summary, then a heading and one summary card per group.
fun LazyListScope.historyStatsItems(
    start: Long,
    now: Long,
    total: HistorySummary,
    grouped: LinkedHashMap<String, List<CallHistoryRecord>>
) {
    item {
        Surface(shape = CardShape, color = PanelBlue) {
            HistoryStatsDateText(start, now)
        }
    }
    item {
        HistoryStatsCard("通话汇总", total)
    }
    item(content = dailyDetailTitle)
    // Map keys are unique, so group names serve as stable item keys and each row's remembered
    // summary stays with its group when groups move.
    items(grouped.entries.toList(), key = { it.key }) { (name, records) ->
        val summary = remember(records) { HistorySummary.from(records) }
        HistoryStatsCard(name, summary)
    }
}
