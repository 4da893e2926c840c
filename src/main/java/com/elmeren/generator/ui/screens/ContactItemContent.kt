/*
 * Draws one contact list row by its index. A header shows its letter. A contact shows as checked
 * when its key is in selectedKeys, and a ContactSelectionToggle handles its changes.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 联系人列表行渲染：字母标题，或带勾选的联系人行。
 */
@Composable
internal fun ContactItemContent(
    items: List<ContactListRow>,
    selectedKeys: SnapshotStateList<String>,
    context: Context,
    index: Int,
) {
    // An index outside items throws here.
    val row = items[index]
    // Any other row type draws nothing.
    when (row) {
        is ContactListRow.Header -> LetterHeader(row.letter)
        is ContactListRow.Item -> ContactRow(
            row.contact,
            row.contact.key in selectedKeys,
            ContactSelectionToggle(selectedKeys, row, context),
        )
        else -> {}
    }
}
