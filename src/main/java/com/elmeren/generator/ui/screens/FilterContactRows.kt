/*
 * Filters the held rows by the search query through each contact's matches check.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.ContactArchiveRow

internal suspend fun filterContactRows(
    rows: MutableState<List<ContactArchiveRow>>,
    input: String
): List<ContactArchiveRow> {
    // Surrounding spaces are dropped first.
    val query = input.trim()
    return rows.value.filter { it.contact.matches(query) }
}
