/*
 * Draws one list row by index. The row shows as checked when its key is in the selected set, is
 * enabled only while not busy, and gets a ToggleRowSelection for its own row.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.ContactArchiveRow

internal class ContactRowItem(private val items: List<ContactArchiveRow>, private val selected: MutableState<Set<String>>, private val busy: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; a stale index throws.
        val row = items[index]
        ContactRow(row.contact, row.key in selectedKeys(selected), !isBusy(busy), ToggleRowSelection(row, selected))
    }
}
