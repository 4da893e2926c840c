/*
 * Maps a contact archive row to its key, for use as an item key.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.ContactArchiveRow

internal object ContactRowKey : (ContactArchiveRow) -> Any {
    override fun invoke(row: ContactArchiveRow): Any = row.key
}
