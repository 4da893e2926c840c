/*
 * Deletes the given contacts one by one through the store and counts how many deletions succeeded.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.GeneratedContact
import com.elmeren.generator.data.GeneratedContactStore

internal suspend fun deleteTargets(
    targets: List<GeneratedContact>,
    store: GeneratedContactStore
): Int {
    var deletedCount = 0
    // A false return from the store adds nothing, so empty input yields 0.
    targets.forEach { contact -> if (store.delete(contact)) deletedCount++ }
    return deletedCount
}
