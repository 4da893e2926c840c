/*
 * Waits 350 ms, then marks the given reply ids read; an empty set skips both steps.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.FeedbackInbox
import kotlinx.coroutines.delay

internal suspend fun markReplyIdsRead(inbox: FeedbackInbox, ids: Set<String>) {
    if (ids.isNotEmpty()) {
        delay(350)
        inbox.markRead(ids)
    }
}
