/*
 * Checkbox callback that adds a contact key to the shared selection list or removes it. It refuses
 * new keys once MAX_SELECT_COUNT is reached.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ContactSelectionToggle(
    private val selectedKeys: SnapshotStateList<String>,
    private val row: ContactListRow,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) {
            // The row must be an Item, or the cast throws. A key that is already selected is
            // skipped, so the list never holds the same key twice.
            if ((row as ContactListRow.Item).contact.key !in selectedKeys) {
                // When the selection is full, the key is not added and a toast is shown instead.
                if (selectedKeys.size >= MAX_SELECT_COUNT) {
                    Toast.makeText(context, "一次最多选择100人", Toast.LENGTH_SHORT).show()
                } else {
                    selectedKeys.add(row.contact.key)
                }
            }
        } else {
            // Removing a key that is not in the list changes nothing.
            selectedKeys.remove((row as ContactListRow.Item).contact.key)
        }
    }
}
