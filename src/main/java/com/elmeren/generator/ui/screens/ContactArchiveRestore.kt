package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.ArchivedContact
import com.elmeren.generator.data.ContactArchiveStore
import com.elmeren.generator.data.ContactRestoreResult
import kotlinx.coroutines.CoroutineScope

/**
 * 覆盖恢复所给联系人的实际执行；进度经 [RestoreProgressReporter] 回写
 * busy/progress。
 */
internal suspend fun restoreContacts(
    store: ContactArchiveStore,
    picked: List<ArchivedContact>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    progress: MutableState<Pair<Int, Int>?>,
): ContactRestoreResult = store.restore(picked, RestoreProgressReporter(scope, busy, progress))
