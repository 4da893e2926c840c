/*
 * Edit callback that puts a copy of a captured contact, carrying the new name, at a fixed list
 * position.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elmeren.generator.data.BatchContact

class ContactNameChangeFunction(
    private val list: SnapshotStateList<BatchContact>,
    private val index: Int,
    private val item: BatchContact,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Replacing the element, rather than mutating it, lets the snapshot list notify readers;
        // the number comes from the item captured at construction.
        list[index] = item.copy(name = value)
    }
}
