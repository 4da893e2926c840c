/*
 * Lists a snapshot's messages through the store, and applies each reported batch to Compose state
 * in a coroutine launched in the given scope.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.SmsBackupStore
import com.elmeren.generator.data.StoredSms
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun loadMessages(
    store: SmsBackupStore,
    snapshotId: Long?,
    scope: CoroutineScope,
    listLoadProgress: MutableState<Pair<Int, Int>?>,
    loading: MutableState<Boolean>,
    messages: MutableState<List<StoredSms>>,
) = store.list(snapshotId) { batch, done, total ->
    scope.launch {
        // Apply the batch only while the list is still being loaded.
        if (listLoadProgress.value != null || loading.value) {
            messages.value = batch
            // Once progress is non-null, the guard stays open for later batches even after the
            // loading flag below turns false.
            listLoadProgress.value = done to total
            loading.value = false
        }
    }
}
