/*
 * Flattens each contact into one "name<tab>number" line, the form the restore function splits back
 * apart.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elmeren.generator.data.BatchContact

object BatchContactsSaveFunction : (SaverScope, SnapshotStateList<BatchContact>) -> List<String> {
    override fun invoke(scope: SaverScope, value: SnapshotStateList<BatchContact>): List<String> {
        // Tabs inside either field become spaces, so the first tab always separates name from
        // number.
        return value.map { "${it.name.replace('\t', ' ')}\t${it.number.replace('\t', ' ')}" }
    }
}
