/*
 * Confirm action of the overwrite-restore dialog. It hides the dialog by clearing askRestore, then
 * hands every state holder it was given to startRestore.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.elmeren.generator.data.ContactArchiveRow
import com.elmeren.generator.data.ContactArchiveStore
import com.elmeren.generator.data.ContactRestoreResult
import com.elmeren.generator.ui.components.PermissionPurpose
import kotlinx.coroutines.CoroutineScope

/**
 * 「覆盖恢复所有联系人」按钮在确认对话框内的 action：关闭对话框 → 触发恢复。
 */
class ContactArchiveRestoreAction(
    private val askRestore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val rows: MutableState<List<ContactArchiveRow>>,
    private val selected: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val progress: MutableState<Pair<Int, Int>?>,
    private val context: Context,
    private val nav: NavController,
    private val permission: MutableState<PermissionPurpose?>,
    private val store: ContactArchiveStore,
    private val results: MutableState<ContactRestoreResult?>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared first, so the dialog is already hidden when startRestore is called.
        askRestore.value = false
        // Passes the screen's own state holders by reference, not copies, so anything startRestore
        // writes to them is visible to the screen.
        startRestore(
            scope, rows, selected, busy, error, progress,
            context, nav, permission, store, results,
        )
    }
}
