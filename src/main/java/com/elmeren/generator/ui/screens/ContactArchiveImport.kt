package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.ContactArchiveStore
import com.elmeren.generator.data.ContactImportResult
import kotlinx.coroutines.CoroutineScope

/** 联系人归档「导入」（store.import）；进度经 [ImportProgressReporter] 回报。 */
internal suspend fun importContacts(
    store: ContactArchiveStore,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    progress: MutableState<Pair<Int, Int>?>,
): ContactImportResult = store.import(ImportProgressReporter(scope, busy, progress))
