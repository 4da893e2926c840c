/*
 * Click handler for deleting a group of system call log records. Invoke closes the delete prompt
 * and calls deleteRecords with fromSystem true only when WRITE_CALL_LOG is held. Otherwise it sets
 * the shared purpose state to DELETE_CALL_HISTORY instead.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.elmeren.generator.data.CallHistoryRecord
import com.elmeren.generator.data.CallHistoryRepository
import com.elmeren.generator.ui.components.PermissionPurpose
import kotlinx.coroutines.CoroutineScope

internal class DeleteSystemGroupAction(
    private val context: Context,
    private val systemGroup: List<CallHistoryRecord>,
    private val showDelete: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val operating: MutableState<Boolean>,
    private val navController: NavController,
    private val repo: CallHistoryRepository,
    private val refresh: MutableIntState,
    private val purpose: MutableState<PermissionPurpose?>,
) : () -> Unit {
    override fun invoke() {
        showDelete.value = false
        // The permission is checked at click time, so a grant given after this handler was built
        // is seen.
        if (context.hasPermission(android.Manifest.permission.WRITE_CALL_LOG)) {
            deleteRecords(
                scope = scope,
                operating = operating,
                navController = navController,
                repo = repo,
                context = context,
                deleting = systemGroup,
                refresh = refresh,
                fromSystem = true,
            )
        } else {
            // Nothing is deleted on this path; besides the prompt, the purpose is the only state
            // changed.
            purpose.value = PermissionPurpose.DELETE_CALL_HISTORY
        }
    }
}
