/*
 * Chooses the submit button's text. The compressing label is checked first because submit sets
 * both flags at once, and preparingAttachments is cleared before sending.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.FeedbackSubmitLabel(
    preparingAttachments: MutableState<Boolean>,
    sending: MutableState<Boolean>,
) {
    val label = when {
        preparingAttachments.value -> "正在压缩附件…"
        sending.value -> "正在上传…"
        else -> "提交反馈"
    }
    Text(label)
}
