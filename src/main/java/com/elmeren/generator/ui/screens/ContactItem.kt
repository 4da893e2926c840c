/*
 * Draws the contact at items[index] as a row. The row is checked when its rawId is in selected and
 * disabled while busy is true.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elmeren.generator.data.GeneratedContact

@Composable
private fun LazyItemScope.ContactItem(
  items: List<GeneratedContact>,
  index: Int,
  selected: Set<Long>,
  editing: MutableState<Boolean>,
  busy: MutableState<Boolean>,
  selectedIds: MutableState<LongArray>,
) {
  val contact = items[index]
  // The checkbox rebuilds the selection from the selected snapshot, adding or removing this rawId.
  // Because it is a set, checking twice never duplicates an id. The result is written back to
  // selectedIds as a LongArray.
  GeneratedContactRow(
    record = contact,
    editing = editing.value,
    checked = contact.rawId in selected,
    enabled = !busy.value,
    onChecked = { checked ->
      selectedIds.value = (if (checked) selected + contact.rawId
      else selected - contact.rawId).toLongArray()
    },
  )
}
