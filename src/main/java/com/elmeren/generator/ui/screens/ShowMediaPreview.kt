/*
 * Click callback that puts its media into the shared mediaPreview state, replacing any value held
 * there.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

private class ShowMediaPreview(
    private val media: FeedbackMedia,
    private val mediaPreview: MutableState<FeedbackMedia?>
) : () -> Unit {
    override fun invoke() {
        mediaPreview.value = media
    }
}
