/*
 * Renders the date range as one centered, medium-weight line, with both the start and the end
 * timestamps passed through callHistoryDate using the same yyyy.MM.dd pattern and joined by a
 * spaced dash.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.elmeren.generator.data.callHistoryDate
import com.elmeren.generator.ui.theme.primaryBlueDark

@Composable
internal fun HistoryStatsDateText(start: Long, now: Long) {
    // Full width plus center alignment keeps the range centered inside whichever container wraps
    // it, such as the surface in the stats list.
    Text(
        text = "${callHistoryDate(start, "yyyy.MM.dd")}  —  ${callHistoryDate(now, "yyyy.MM.dd")}",
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        color = primaryBlueDark,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center
    )
}
