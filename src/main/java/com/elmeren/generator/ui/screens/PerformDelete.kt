/*
 * Deletes or hides records by source and maps any RuntimeException to -1.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.CallHistoryRecord
import com.elmeren.generator.data.CallHistoryRepository

/**
 * 按明确来源删除。fromSystem=true 删 CallLog，否则隐藏列表；失败时返回 -1。
 */
internal suspend fun performDelete(
    fromSystem: Boolean,
    repo: CallHistoryRepository,
    records: List<CallHistoryRecord>,
): Int =
    try {
        if (fromSystem) repo.deleteSystem(records) else {
            repo.hide(records)
            // Hiding reports every record, so three hidden records return 3.
            records.size
        }
    } catch (e: RuntimeException) {
        -1
    }
