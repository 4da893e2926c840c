/*
 * Runs when the user confirms a restore. It first hides the confirmation by setting its flag to
 * false, then passes the snapshot id, scope, context, navigation, store and every shared state
 * holder on to startRestore.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.elmeren.generator.data.SmsBackupStore
import com.elmeren.generator.data.SmsRestoreResult
import com.elmeren.generator.ui.components.PermissionPurpose
import kotlinx.coroutines.CoroutineScope

internal class ConfirmRestoreAction(
    val restoreConfirm: MutableState<Boolean>,
    val snapshotId: Long?,
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val error: MutableState<String?>,
    val context: Context,
    val nav: NavController,
    val permissionForSettings: MutableState<Boolean>,
    val permission: MutableState<PermissionPurpose?>,
    val store: SmsBackupStore,
    val progress: MutableState<Pair<Int, Int>>,
    val restoreResult: MutableState<SmsRestoreResult?>,
    val readDenied: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before startRestore runs, so the dialog is already dismissed
        // whatever that call does.
        restoreConfirm.value = false
        // The arguments are positional, so their order must match startRestore's parameter list.
        startRestore(
            snapshotId, scope, busy, error, context, nav, permissionForSettings,
            permission, store, progress, restoreResult, readDenied
        )
    }
}
