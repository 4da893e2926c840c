/*
 * Runs the feedback inbox's foreground polling as one suspend call.
 */
package com.elmeren.generator.ui

import com.elmeren.generator.data.FeedbackInbox

internal class FeedbackPollJob(private val inbox: FeedbackInbox) {
    suspend fun run() {
                        inbox.pollWhileForeground()
                    }
}
