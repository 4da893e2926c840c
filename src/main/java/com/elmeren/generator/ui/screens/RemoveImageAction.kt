/*
 * Zero-argument callback that removes one image from the form. It runs the same updateRequest,
 * error-clearing and release steps as clearing the video, and then replaces the image list.
 */
package com.elmeren.generator.ui.screens

import android.content.ContentResolver
import androidx.compose.runtime.MutableState

internal class RemoveImageAction(
    private val media: FeedbackMedia,
    private val didAttemptSubmission: MutableState<Boolean>,
    private val requestId: MutableState<String>,
    private val attachmentError: MutableState<String?>,
    private val resolver: ContentResolver,
    private val imageValues: MutableState<ArrayList<String>>,
    private val item: String,
) : () -> Unit {
    override fun invoke() {
        updateRequest(didAttemptSubmission, requestId)
        attachmentError.value = null
        release(resolver, media.uri)
        // filterNot drops every entry equal to item, so duplicates go as well. A new ArrayList is
        // assigned so that the state holds a different list, rather than the same one mutated in
        // place.
        val nextValues = imageValues.value.filterNot { value -> value == item }
        imageValues.value = ArrayList(nextValues)
    }
}
