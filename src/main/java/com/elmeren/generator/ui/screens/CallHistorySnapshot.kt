/*
 * Reads call history once and filters that same list into visible records, returning both lists or
 * null when reading or filtering throws.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.CallHistoryRecord
import com.elmeren.generator.data.CallHistoryRepository

/**
 * 同一快照：读取一次 records，由 visible 过滤出可见记录；读取失败时返回 null。
 */
internal suspend fun snapshotCallHistory(
    repository: CallHistoryRepository,
): Pair<List<CallHistoryRecord>, List<CallHistoryRecord>>? =
    runCatching {
        val records = repository.read()
        records to repository.visible(records)
    }.getOrNull()
