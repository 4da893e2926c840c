package com.elmeren.generator.ui.screens

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun DisposableEffectScope.CallAudioScreenDisposable(
    previewPlayer: MutableState<MediaPlayer?>,
    playingIndex: MutableIntState,
    isRecording: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
): DisposableEffectResult = onDispose {
    // Stop only while recording, because MediaRecorder.stop throws when not recording. Errors are
    // swallowed so disposal always carries on.
    stopPreview(previewPlayer, playingIndex)
    if (isRecording.value) {
        try {
            recorder.value?.stop()
        } catch (_: Exception) {
        }
    }
    // Release runs even if stop threw, so the recorder is still freed.
    try {
        recorder.value?.release()
    } catch (_: Exception) {
    }
}

/**
 * Stops and frees the preview player. The state is cleared even if stop or release throws, and a
 * playingIndex of -1 means nothing is playing.
 */
private fun stopPreview(previewPlayer: MutableState<MediaPlayer?>, playingIndex: MutableIntState) {
    try {
        previewPlayer.value?.apply {
            if (isPlaying) stop()
            release()
        }
    } catch (_: Exception) {
    }
    previewPlayer.value = null
    playingIndex.intValue = -1
}
