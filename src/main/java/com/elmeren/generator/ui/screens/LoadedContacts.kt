/*
 * Lists the stored contacts and wraps any exception store.list() throws in a failed Result, so
 * callers branch instead of catching.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.GeneratedContact
import com.elmeren.generator.data.GeneratedContactStore

private suspend fun loadedContacts(store: GeneratedContactStore): Result<List<GeneratedContact>> =
  runCatching { store.list() }
