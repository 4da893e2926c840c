/*
 * Zero-argument callback that stores its media in the shared mediaPreview state, replacing any
 * media held there before.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class SetMediaPreviewAction(
    private val media: FeedbackMedia,
    private val mediaPreview: MutableState<FeedbackMedia?>,
) : () -> Unit {
    override fun invoke() {
        mediaPreview.value = media
    }
}
