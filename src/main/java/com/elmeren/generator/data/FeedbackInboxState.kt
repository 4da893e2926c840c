package com.elmeren.generator.data

data class FeedbackInboxState(
    val replies: List<FeedbackReply> = emptyList(),
    val unreadIds: Set<String> = emptySet(),
    val loading: Boolean = false,
    val failed: Boolean = false,
    val hasKnownReplies: Boolean = false,
    val shouldCheckForReply: Boolean = false
)
