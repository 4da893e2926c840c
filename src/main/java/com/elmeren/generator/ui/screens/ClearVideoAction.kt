/*
 * Zero-argument callback that drops the chosen video. It passes the submission flag and request id
 * to updateRequest, clears any attachment error, calls release with the media's URI, and then sets
 * the video value to null.
 */
package com.elmeren.generator.ui.screens

import android.content.ContentResolver
import androidx.compose.runtime.MutableState

internal class ClearVideoAction(
    private val media: FeedbackMedia,
    private val didAttemptSubmission: MutableState<Boolean>,
    private val requestId: MutableState<String>,
    private val attachmentError: MutableState<String?>,
    private val resolver: ContentResolver,
    private val videoValue: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        updateRequest(didAttemptSubmission, requestId)
        attachmentError.value = null
        release(resolver, media.uri)
        videoValue.value = null
    }
}
