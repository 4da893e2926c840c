/*
 * Fetches the list of saved contact backups from the archive store.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.ContactArchiveStore
import com.elmeren.generator.data.ContactBackup

private suspend fun loadHistory(store: ContactArchiveStore): List<ContactBackup> = store.history()
