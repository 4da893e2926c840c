/*
 * A click handler that, when invoked, sets the shared preview state to its fixed media item.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenVideoPreview(
    private val media: FeedbackMedia,
    private val mediaPreview: MutableState<FeedbackMedia?>
): () -> Unit {
    override operator fun invoke() {
        mediaPreview.value = media
    }
}
