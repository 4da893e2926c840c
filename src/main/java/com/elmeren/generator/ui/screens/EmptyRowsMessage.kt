/*
 * Picks the empty-list message, telling a search that matched nothing apart from a source with no
 * rows.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.ContactArchiveRow

@Composable
internal fun LazyItemScope.EmptyRowsMessage(
    page: ContactArchivePage,
    rows: MutableState<List<ContactArchiveRow>>
) {
    // Rows exist, so the search filter removed all of them.
    if (rows.value.isNotEmpty()) {
        ContactEmpty("没有匹配的联系人", "试试其他搜索关键词。")
        return
    }
    // With no rows at all, the SELECT page asks for a phone import, and any other page says the
    // backup has none.
    val rowsMessage = if (page == ContactArchivePage.SELECT) "请先从手机导入通讯录。" else "这份备份没有可显示的联系人。"
    ContactEmpty("没有联系人", rowsMessage)
}
