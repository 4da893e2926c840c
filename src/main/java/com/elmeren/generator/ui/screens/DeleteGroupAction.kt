/*
 * Click handler for deleting a group of call history records. Invoke first closes the delete
 * prompt. It then passes the group to deleteRecords with fromSystem set to false, along with the
 * shared busy flag, refresh counter and navigation controller it holds.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.elmeren.generator.data.CallHistoryRecord
import com.elmeren.generator.data.CallHistoryRepository
import kotlinx.coroutines.CoroutineScope

internal class DeleteGroupAction(
    private val group: List<CallHistoryRecord>,
    private val showDelete: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val operating: MutableState<Boolean>,
    private val navController: NavController,
    private val repo: CallHistoryRepository,
    private val refresh: MutableIntState,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The prompt closes before deleteRecords is called, whatever its outcome.
        showDelete.value = false
        deleteRecords(
            scope = scope,
            operating = operating,
            navController = navController,
            repo = repo,
            context = context,
            deleting = group,
            refresh = refresh,
            fromSystem = false,
        )
    }
}
