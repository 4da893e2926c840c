/*
 * Click handler that starts an SMS backup. It marks the screen busy, clears any earlier error and
 * launches runSmsBackupTrial in the given scope, which sets busy back to false when it ends.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.elmeren.generator.data.SmsBackupStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SmsBackupStarter(
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val error: MutableState<String?>,
    val context: Context,
    val nav: NavController,
    val checked: MutableState<Set<String>>,
    val store: SmsBackupStore,
    val readDenied: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Both are set synchronously before the launch, so the busy state and the cleared error
        // show before the coroutine runs.
        busy.value = true; error.value = null
        scope.launch { runSmsBackupTrial(context, nav, checked, store, readDenied, error, busy) }
    }
}
