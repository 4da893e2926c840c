/*
 * Builds a VideoView for a video attachment with playback controls anchored to the view itself.
 * Playback errors are reported through the shared playbackError flag, and the media's URI starts
 * playing at once.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.runtime.MutableState

internal class FeedbackMediaVideoFactory(
    private val media: FeedbackMedia,
    private val playbackError: MutableState<Boolean>
) : (Context) -> VideoView {
    override fun invoke(viewContext: Context): VideoView {
        return VideoView(viewContext).apply {
            val controller = MediaController(viewContext)
            controller.setAnchorView(this)
            setMediaController(controller)
            setOnErrorListener { _, _, _ ->
                playbackError.value = true
                // Returning true marks the error as handled, so VideoView skips its default error
                // handling.
                true
            }
            setVideoURI(media.uri)
            start()
        }
    }
}
