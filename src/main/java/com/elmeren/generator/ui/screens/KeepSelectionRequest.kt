/*
 * Click handler that runs requestAction with RecordingAction.KEEP_SELECTION each time it is
 * invoked. It keeps the context, the two activity-result launchers and the state objects for
 * storage, picker explanation, permission purpose, recorder, player, file, timing and pending
 * action. It forwards all of them unchanged.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.elmeren.generator.ui.components.PermissionPurpose
import java.io.File

private class KeepSelectionRequest(
    private val context: Context,
    private val status: MutableState<String>,
    private val storageReady: MutableState<Boolean>,
    private val filePickerExplained: MutableState<Boolean>,
    private val permissionPurpose: MutableState<PermissionPurpose?>,
    private val pickFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val requestMicrophone: ManagedActivityResultLauncher<String, Boolean>,
    private val recorder: MutableState<MediaRecorder?>,
    private val player: MutableState<MediaPlayer?>,
    private val isPlaying: MutableState<Boolean>,
    private val isPreparing: MutableState<Boolean>,
    private val recordingFile: MutableState<File?>,
    private val recordingStartedAt: MutableState<Long>,
    private val elapsed: MutableState<Long>,
    private val pendingAction: MutableState<RecordingAction?>,
) : () -> Unit {

    override fun invoke() {
        // The state objects themselves are passed, not their values, so requestAction reads and
        // writes the current state at call time. Only the action constant is fixed here.
        requestAction(
            context,
            status,
            storageReady,
            filePickerExplained,
            permissionPurpose,
            pickFile,
            requestMicrophone,
            recorder,
            player,
            isPlaying,
            isPreparing,
            recordingFile,
            recordingStartedAt,
            elapsed,
            pendingAction,
            RecordingAction.KEEP_SELECTION,
        )
    }
}
