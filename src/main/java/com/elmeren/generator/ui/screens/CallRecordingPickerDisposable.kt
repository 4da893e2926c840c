/*
 * Cleanup handle for a Compose DisposableEffect over the call-recording picker. When dispose runs,
 * it detaches the lifecycle observer and then calls stopPlayback and finishRecording on the shared
 * player, recorder, file, selection and status states.
 */
package com.elmeren.generator.ui.screens

import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File

private class CallRecordingPickerDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: MutableState<MediaPlayer?>,
    private val isPlaying: MutableState<Boolean>,
    private val isPreparing: MutableState<Boolean>,
    private val recorder: MutableState<MediaRecorder?>,
    private val recordingFile: MutableState<File?>,
    private val onSelectionChanged: (Bundle?) -> Unit,
    private val selection: MutableState<Bundle?>,
    private val status: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before any media teardown, so it stays registered with the
        // lifecycle no longer than the effect does.
        lifecycle.removeObserver(observer)
        stopPlayback(player, isPlaying, isPreparing)
        // Playback is stopped first, then finishRecording gets the recorder and file plus the same
        // playback and selection states, with false as its last argument.
        finishRecording(
            recorder,
            recordingFile,
            onSelectionChanged,
            player,
            isPlaying,
            isPreparing,
            selection,
            status,
            false,
        )
    }
}
