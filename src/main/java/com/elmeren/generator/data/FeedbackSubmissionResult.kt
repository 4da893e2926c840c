/*
 * Outcomes a feedback submission can report back to its caller.
 */
package com.elmeren.generator.data

enum class FeedbackSubmissionResult {
    SENT,
    DAILY_LIMIT,
    SERVICE_UNAVAILABLE,
}
