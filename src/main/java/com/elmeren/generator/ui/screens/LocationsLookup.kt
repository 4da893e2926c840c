package com.elmeren.generator.ui.screens

import android.content.Context
import com.elmeren.generator.data.BatchContact
import com.elmeren.generator.data.MobileNumberRegions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves each row's caller-region string. When [manualLocation] is non-null,
 * every row gets that exact value; otherwise [MobileNumberRegions.lookup] is
 * applied per row, falling back to an empty string.
 */

/**
 * Deduplicates by number (keeping first occurrence) before building the map.
 */
suspend fun lookupLocations(
    contacts: List<BatchContact>,
    manualLocation: String?,
    context: Context
): Map<String, String> = withContext(Dispatchers.Default) {
    val seenNumbers = HashSet<String>()
    // Set.add returns false for repeats, so only each number's first row stays and lookup runs
    // once per number.
    val distinctContacts = contacts.filter { seenNumbers.add(it.number) }
    // A non-null manualLocation wins even when empty; a null lookup result becomes "".
    distinctContacts.associate { contact ->
        contact.number to (manualLocation ?: (MobileNumberRegions.lookup(context, contact.number) ?: ""))
    }
}
