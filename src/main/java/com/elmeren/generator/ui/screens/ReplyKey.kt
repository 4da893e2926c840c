/*
 * Builds lazy-list keys for replies by prefixing each reply id with "reply:".
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.FeedbackReply

internal object ReplyKey : (FeedbackReply) -> String {
    override fun invoke(reply: FeedbackReply): String = "reply:${reply.id}"
}
