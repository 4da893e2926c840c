/*
 * Fetches contact rows from the archive store for a backup id, which may be null.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.ContactArchiveRow
import com.elmeren.generator.data.ContactArchiveStore

private suspend fun loadBackupRows(store: ContactArchiveStore, backupId: Long?): List<ContactArchiveRow> =
    store.rows(backupId)
