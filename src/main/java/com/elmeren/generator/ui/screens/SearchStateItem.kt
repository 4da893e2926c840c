/*
 * Lazy-list item for status text. It shows a searching hint, a no-match notice, or an empty notice
 * whose wording depends on whether the page is SELECT.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elmeren.generator.ui.theme.TextSecondary

internal class SearchStateItem(
    private val searching: Boolean,
    private val page: SmsArchivePage,
    private val matchedQuery: MutableState<String>,
    private val search: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        when {
            // While searching, a matched query that differs from the current search text means the
            // results are not yet for this text, so progress text is shown.
            searching && readMatchedQuery(matchedQuery) != readSearch(search) ->
                Text("正在搜索…", color = TextSecondary)
            // Reached only when searching and the matched query equals the current search text.
            searching -> ArchiveEmpty("没有匹配的短信", "试试其他号码或关键词。")
            else -> ArchiveEmpty(
                title = if (page == SmsArchivePage.SELECT) "还没有已导入的短信" else "暂无备份内容",
                detail = if (page == SmsArchivePage.SELECT) {
                    "返回短信备份主页，先导入手机短信。"
                } else {
                    "请返回选择另一份备份。"
                },
            )
        }
    }
}
