package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class FeedbackTextLimiter(
    private val text: MutableState<String>,
    private val didAttemptSubmission: MutableState<Boolean>,
    private val requestId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Cut by code points so surrogate pairs are never split.
        val limited = if (value.codePointCount(0, value.length) > 1000) {
            // Char index after 1000 code points; for example, 1000 emoji give index 2000.
            value.substring(0, value.offsetByCodePoints(0, 1000))
        } else {
            value
        }
        // The request is updated only when the stored text actually changes.
        if (limited != text.value) updateRequest(didAttemptSubmission, requestId)
        text.value = limited
    }
}
