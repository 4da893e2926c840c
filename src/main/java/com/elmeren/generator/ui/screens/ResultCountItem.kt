/*
 * Lazy-list item that renders one small secondary-colored line of counts for the archive list. It
 * reads the search text, the checked set and the message list through helper readers, and it takes
 * the shown list and the page from the caller.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.StoredSms
import com.elmeren.generator.ui.theme.TextSecondary

internal class ResultCountItem(
    private val page: SmsArchivePage,
    private val shown: List<StoredSms>,
    private val search: MutableState<String>,
    private val checked: MutableState<Set<String>>,
    private val messages: MutableState<List<StoredSms>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // All messages are counted unless a non-blank search is active on the SELECT page. For
        // example, query "abc" on SELECT with 3 shown and 1 checked reads found 3, selected 1.
        val count = if (readSearch(search).isBlank() || page != SmsArchivePage.SELECT) {
            "共 ${readMessages(messages).size} 条短信"
        } else {
            "找到 ${shown.size} 条 · 已选 ${readChecked(checked).size} 条"
        }
        Text(count, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
    }
}
