/*
 * Click handler that clears the recording choice by calling selectRecording with the captured
 * callback, playback, selection and status states.
 */
package com.elmeren.generator.ui.screens

import android.media.MediaPlayer
import android.os.Bundle
import androidx.compose.runtime.MutableState

private class ClearRecordingSelectionAction(
    private val onSelectionChanged: (Bundle?) -> Unit,
    private val player: MutableState<MediaPlayer?>,
    private val isPlaying: MutableState<Boolean>,
    private val isPreparing: MutableState<Boolean>,
    private val selection: MutableState<Bundle?>,
    private val status: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // The last two arguments are null and an empty string, fixed for every call.
        selectRecording(
            onSelectionChanged,
            player,
            isPlaying,
            isPreparing,
            selection,
            status,
            null,
            "",
        )
    }
}
