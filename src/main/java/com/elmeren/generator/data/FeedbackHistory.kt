package com.elmeren.generator.data

data class FeedbackHistory(
    val replies: List<FeedbackReply>,
    val status: FeedbackStatus?)
