/*
 * Edit callback that puts a copy of a captured contact, carrying the new number, at a fixed list
 * position.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elmeren.generator.data.BatchContact

class ContactNumberChangeFunction(
    private val list: SnapshotStateList<BatchContact>,
    private val index: Int,
    private val item: BatchContact,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Replacing the element lets the snapshot list notify readers; the name comes from the
        // item captured at construction.
        list[index] = item.copy(number = value)
    }
}
