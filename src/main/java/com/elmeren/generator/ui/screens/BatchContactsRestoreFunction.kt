/*
 * Turns saved tab-separated lines back into an observable Compose state list of contacts, one
 * contact per line.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import com.elmeren.generator.data.BatchContact

object BatchContactsRestoreFunction : (List<String>) -> SnapshotStateList<BatchContact> {
    override fun invoke(value: List<String>): SnapshotStateList<BatchContact> {
        return value.map { line ->
            val parts = line.split("\t", limit = 2)
            // A line with no tab, such as "Ann", gives name "Ann" and an empty number.
            BatchContact(parts.getOrElse(0) { "" }, parts.getOrElse(1) { "" })
        }.toMutableStateList()
    }
}
