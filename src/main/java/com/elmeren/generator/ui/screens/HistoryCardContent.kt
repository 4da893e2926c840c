/*
 * Renders the body of a history card. It shows the selected record's title in bold, then its
 * number as a secondary line in some cases. Below that, a metric row shows the number of calls and
 * their combined connected duration. Both metrics come from HistorySummary.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.elmeren.generator.data.CallHistoryRecord
import com.elmeren.generator.data.HistorySummary
import com.elmeren.generator.data.callHistoryDuration
import com.elmeren.generator.ui.theme.textSecondary

internal class HistoryCardContent(
    private val selected: CallHistoryRecord,
    private val calls: List<CallHistoryRecord>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            selected.title,
            color = AppInk,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        // The number line appears only when both name and number are non-blank, so a blank value
        // in either one hides it.
        if (selected.name.isNotBlank() && selected.number.isNotBlank()) {
            Text(selected.number, color = textSecondary)
        }
        // The summary is rebuilt only when the calls key changes by equality, not on every
        // recomposition.
        val summary = remember(calls) { HistorySummary.from(calls) }
        MetricRow(
            listOf(
                "通话记录" to "${summary.total} 条",
                "接通时长" to callHistoryDuration(summary.combinedSeconds)
            )
        )
    }
}
