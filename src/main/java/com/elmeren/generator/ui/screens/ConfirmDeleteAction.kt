/*
 * Handles a confirmed delete. It first closes the confirmation dialog. If hasPermissions(context)
 * returns true, it passes the screen's shared states unchanged to deleteSelected. Otherwise it
 * sets the permission-explanation flag.
 */
package com.elmeren.generator.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.elmeren.generator.data.GeneratedContact
import com.elmeren.generator.data.GeneratedContactStore

import kotlinx.coroutines.CoroutineScope

private class ConfirmDeleteAction(
  private val confirmDelete: MutableState<Boolean>,
  private val context: Context,
  private val rows: List<GeneratedContact>,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val selected: Set<Long>,
  private val store: GeneratedContactStore,
  private val selectedIds: MutableState<LongArray>,
  private val editing: MutableState<Boolean>,
  private val reload: MutableIntState,
  private val explainPermission: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // This is cleared before the branch, so the dialog closes on both paths.
    confirmDelete.value = false
    if (hasPermissions(context)) deleteSelected(rows, scope, busy, selected, context, store, selectedIds, editing, reload)
    else explainPermission.value = true
  }
}
