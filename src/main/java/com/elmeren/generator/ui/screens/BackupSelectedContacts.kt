/*
 * Runs a contact backup on the IO dispatcher while writing per-contact progress into Compose
 * state, then reports completion and moves to the history screen. The store gets a two-argument
 * callback made by binding the scope and state objects onto reportProgressIgnoringBusy. After
 * backup returns, onDone runs, then a toast, then navigation.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.elmeren.generator.data.ContactArchiveStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each call launches its own coroutine, so the store's loop returns at once instead of waiting for
 * the state write.
 */
private fun reportProgressIgnoringBusy(scope: CoroutineScope, busy: MutableState<Boolean>, progress: MutableState<Pair<Int, Int>?>, current: Int, total: Int) {
    scope.launch { setProgress(progress, current = current, total = total) }
}

internal suspend fun backupSelectedContacts(context: Context, keys: Set<String>, nav: NavController, store: ContactArchiveStore, scope: CoroutineScope, busy: MutableState<Boolean>, progress: MutableState<Pair<Int, Int>?>, onDone: () -> Unit) {
    withContext(Dispatchers.IO) { store.backup(keys, ::reportProgressIgnoringBusy bindScopeAndState Triple(scope, busy, progress)) }
    onDone()
    Toast.makeText(context, "已备份 ${keys.size} 位联系人", Toast.LENGTH_SHORT).show()
    // Popping the selection screen inclusively removes it from the back stack, and launchSingleTop
    // avoids stacking a second history entry.
    nav.navigate("contact_archive_history") { popUpTo("contact_archive_select") { inclusive = true }; launchSingleTop = true }
}

// Fixes the screen state arguments so the store only has to pass (current, total).
private infix fun ((CoroutineScope, MutableState<Boolean>, MutableState<Pair<Int, Int>?>, Int, Int) -> Unit).bindScopeAndState(triple: Triple<CoroutineScope, MutableState<Boolean>, MutableState<Pair<Int, Int>?>>): (Int, Int) -> Unit = { current, total -> this(triple.first, triple.second, triple.third, current, total) }

/**
 * Stores a new pair of (current, total) each time, replacing any earlier value.
 */
private fun setProgress(progress: MutableState<Pair<Int, Int>?>, current: Int, total: Int) {
    progress.value = current to total
}
