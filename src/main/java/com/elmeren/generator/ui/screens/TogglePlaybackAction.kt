/*
 * Click handler that forwards the recording flag, the selected Uri, the context and the playback
 * and status states to togglePlayback. The flag and Uri are fixed when the object is built, while
 * the MutableState fields are read at each call.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.MutableState

private class TogglePlaybackAction(
    private val recording: Boolean,
    private val selectedUri: Uri?,
    private val context: Context,
    private val isPreparing: MutableState<Boolean>,
    private val player: MutableState<MediaPlayer?>,
    private val isPlaying: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        togglePlayback(
            recording,
            selectedUri,
            context,
            isPreparing,
            player,
            isPlaying,
            status,
        )
    }
}
