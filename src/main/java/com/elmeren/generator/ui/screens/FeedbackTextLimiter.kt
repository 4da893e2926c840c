/*
 * Input handler for the feedback text that caps each new value at FEEDBACK_TEXT_LIMIT code points,
 * then stores it. It calls updateRequest only when the stored text really changes.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.FEEDBACK_TEXT_LIMIT

internal class FeedbackTextLimiter(
    private val text: MutableState<String>,
    private val didAttemptSubmission: MutableState<Boolean>,
    private val requestId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Cut by code points so surrogate pairs are never split.
        val limited = if (value.codePointCount(0, value.length) > FEEDBACK_TEXT_LIMIT) {
            // The char index grows by one for each surrogate pair before the cut, so it can exceed
            // the limit.
            value.substring(0, value.offsetByCodePoints(0, FEEDBACK_TEXT_LIMIT))
        } else {
            value
        }
        if (limited != text.value) updateRequest(didAttemptSubmission, requestId)
        text.value = limited
    }
}
