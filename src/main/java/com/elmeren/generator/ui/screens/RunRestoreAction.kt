/*
 * Starts a restore only when SMS read access and the default-SMS role are present, otherwise it
 * sets a permission request and returns. The restore runs on the IO dispatcher, then either asks
 * for the role again or publishes the result.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.SmsBackupStore
import com.elmeren.generator.data.SmsHelper
import com.elmeren.generator.data.SmsRestoreResult
import com.elmeren.generator.ui.components.PermissionPurpose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RunRestoreAction(
    private val context: Context,
    private val permissionForSettings: MutableState<Boolean>,
    private val permission: MutableState<PermissionPurpose?>,
    private val store: SmsBackupStore,
    private val id: Long,
    private val scope: CoroutineScope,
    private val progress: MutableState<Pair<Int, Int>>,
    private val restoreResult: MutableState<SmsRestoreResult?>
) {
    suspend operator fun invoke(onRestored: () -> Unit) {
        // Without read access nothing is restored, and the caller must invoke again after the
        // grant.
        if (!context.hasSmsReadPermission()) {
            requestRead(permissionForSettings, permission)
            return
        }
        // Writing messages back requires being the default SMS app.
        if (!SmsHelper.isDefaultSmsApp(context)) {
            permission.value = PermissionPurpose.SMS_RESTORE_ROLE
            return
        }
        // Store work is moved off the caller's thread, and this call suspends until it finishes.
        val result = withContext(Dispatchers.IO) { RestoreRequest(store, id, scope, progress).invoke() }
        // This runs whenever at least one message came back, even if the role was lost partway.
        if (result.restored > 0) onRestored()
        if (result.needsRole) {
            permission.value = PermissionPurpose.SMS_RESTORE_ROLE
        } else {
            restoreResult.value = result
        }
    }
}
