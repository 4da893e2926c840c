/*
 * Marks visible replies read. collectLatest cancels the pending 350 ms wait whenever the visible
 * set changes, so replies scrolled past quickly stay unread.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import com.elmeren.generator.data.FeedbackInbox
import kotlinx.coroutines.flow.collectLatest

internal suspend fun trackReadReplies(listState: LazyListState, inbox: FeedbackInbox) {
    snapshotFlow { VisibleReplyIds(listState)() }
        .collectLatest { ids -> markReplyIdsRead(inbox, ids) }
}
