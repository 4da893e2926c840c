/*
 * Builds an info block: a semi-bold heading followed by one line in the secondary color, and that
 * line's text depends on which device check in XiaomiCallRecordingTool is the first to return
 * true.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elmeren.generator.data.recording.XiaomiCallRecordingTool
import com.elmeren.generator.ui.theme.textSecondary

/**
 * Needs a ColumnScope receiver, so it can only be called inside a Column; the inner Column adds
 * 16dp of padding and an 8dp gap between its two lines.
 */
@Composable
private fun ColumnScope.callRecordingPickerInfoCard() =
    Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("\u7CFB\u7EDF\u5F55\u97F3\u76EE\u5F55", fontWeight = FontWeight.SemiBold)
        // Runs isHuaweiDevice, isHonorDevice and isVivoDevice in that order during composition, so
        // a device matching several gets the first matching branch, and a device matching none
        // gets the last string.
        Text(
            text = if (XiaomiCallRecordingTool.isHuaweiDevice()) {
                "\u751F\u6210\u540E\u53EF\u5230\u7CFB\u7EDF\u901A\u8BDD\u8BE6\u60C5\u67E5\u770B\u3002\u534E\u4E3A\u7684\u5168\u90E8\u5F55\u97F3\u5217\u8868\u53EF\u80FD\u4E0D\u4F1A\u663E\u793A\u5BFC\u5165\u6587\u4EF6\u3002"
            } else if (XiaomiCallRecordingTool.isHonorDevice()) {
                "\u751F\u6210\u540E\u53EF\u5230\u8363\u8000\u624B\u673A\u7684\u7CFB\u7EDF\u901A\u8BDD\u8BE6\u60C5\u67E5\u770B\u3002"
            } else if (XiaomiCallRecordingTool.isVivoDevice()) {
                "\u751F\u6210\u540E\u53EF\u5230 vivo \u624B\u673A\u7684\u7CFB\u7EDF\u901A\u8BDD\u8BE6\u60C5\u67E5\u770B\u3002"
            } else {
                "\u751F\u6210\u540E\u53EF\u5230\u5C0F\u7C73\u624B\u673A\u7684\u7CFB\u7EDF\u901A\u8BDD\u8BE6\u60C5\u67E5\u770B\u3002\u65E7\u7248\u7CFB\u7EDF\u4E5F\u53EF\u80FD\u540C\u6B65\u5230\u5F55\u97F3\u673A\u5217\u8868\u3002"
            },
            color = textSecondary,
        )
    }
