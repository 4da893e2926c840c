/*
 * Lets the user attach an audio recording to a generated call log, either by choosing a document
 * or by recording from the microphone, and previews it with a MediaPlayer. The selection is a
 * Bundle with "uri" and "name" keys that is kept in state and passed to onSelectionChanged. Every
 * action starts in showPermissionPrompt, which may open an explanation dialog and park the action
 * in pendingAction; the dialog, the settings or permission launchers, and continuePendingAction
 * then carry it on. Playback and recording state live in Compose state and are changed only
 * through getter and setter lambdas, so the top-level helpers work on either plain state or
 * MutableState holders.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.elmeren.generator.ui.components.PermissionExplanationDialog
import com.elmeren.generator.ui.components.PermissionPurpose
import com.elmeren.generator.ui.theme.primaryBlueDark
import com.elmeren.generator.ui.theme.textSecondary
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Name of the private SharedPreferences file; in this file it only ever holds the
 * FILE_PICKER_COMPLETED flag.
 */
private const val RECORDING_PREFERENCES = "call_recording_selection"
/**
 * Set to true after the first successful document pick, so the RECORDING_SOURCE explanation is not
 * shown before later picks.
 */
private const val FILE_PICKER_COMPLETED = "file_picker_completed"

// Android 11+ needs all-files access; older versions use the legacy write permission.
fun hasRecordingStorageAccess(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager()
    } else {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }
}

private fun recordingPreferences(context: Context) =
    context.getSharedPreferences(RECORDING_PREFERENCES, Context.MODE_PRIVATE)

/**
 * Builds the picker screen. It also owns the MediaPlayer and MediaRecorder lifetimes: the
 * lifecycle observer and onDispose release both, and a recording that was not stopped with the
 * stop button is discarded.
 */
@Composable
fun CallRecordingPicker(
    initialSelection: Bundle,
    onBack: () -> Unit,
    onSelectionChanged: (Bundle) -> Unit
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var selection by remember { mutableStateOf(initialSelection) }
    // Derived from the Bundle again on each recomposition; it is null when no recording is chosen
    // or after "clear" stored a null "uri".
    val selectedUri = selection.getString("uri")?.toUri()
    // Read once when first composed and then refreshed on resume, in showPermissionPrompt and in
    // the launcher callbacks, because access can be changed in system settings while this screen
    // is in the background.
    var hasStorageAccess by remember { mutableStateOf(hasRecordingStorageAccess(context)) }
    val recordingPreferences = remember(context) { recordingPreferences(context) }
    // True if the flag was saved earlier or if any persisted read grant exists, for example from a
    // document picked before the flag was written.
    var hasExplainedFilePicker by remember(context) {
        mutableStateOf(
            recordingPreferences.getBoolean(FILE_PICKER_COMPLETED, false) ||
                context.contentResolver.persistedUriPermissions.any { it.isReadPermission }
        )
    }
    // rememberSaveable keeps the dialog and the parked action across configuration changes, which
    // matters while the settings page covers this screen.
    var permissionPurpose by rememberSaveable { mutableStateOf<PermissionPurpose?>(null) }
    var pendingAction by rememberSaveable { mutableStateOf<RecordingAction?>(null) }
    // Saveable so the one-time prompt in the LaunchedEffect below does not come back after a
    // configuration change.
    var requestedSelectedFileAccess by rememberSaveable { mutableStateOf(false) }
    var playbackStatus by remember { mutableStateOf<String?>(null) }
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    var isPreparingPlayback by remember { mutableStateOf(false) }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var recordingFile by remember { mutableStateOf<File?>(null) }
    // A SystemClock.elapsedRealtime value taken when recording started, so the timer is not
    // affected by changes to the wall clock.
    var recordingStartedAt by remember { mutableStateOf(0L) }
    var recordingSeconds by remember { mutableStateOf(0L) }
    // The recorder reference is the only record of whether recording is active; startRecording
    // sets it last, and finishRecording clears it first.
    val isRecording = recorder != null

    // Re-check access on resume; stop playback and discard an unfinished recording when leaving.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Refreshes the access flag after the user comes back, for example from the
                // all-files settings page.
                hasStorageAccess = hasRecordingStorageAccess(context)
            }
            // ON_STOP stops playback and discards any recording in progress (save = false deletes
            // its file). Both calls do nothing when nothing is active.
            if (event == Lifecycle.Event.ON_STOP) {
                stopPlayback(
                    mediaPlayerState = { mediaPlayer },
                    setMediaPlayer = { mediaPlayer = it },
                    setPlaying = { isPlaying = it },
                    setPreparing = { isPreparingPlayback = it }
                )
                finishRecording(
                    recorderState = { recorder },
                    setRecorder = { recorder = it },
                    fileState = { recordingFile },
                    setFile = { recordingFile = it },
                    setSelection = { selection = it },
                    onSelectionChanged = onSelectionChanged,
                    setStatus = { playbackStatus = it },
                    mediaPlayerState = { mediaPlayer },
                    setMediaPlayer = { mediaPlayer = it },
                    setPlaying = { isPlaying = it },
                    setPreparing = { isPreparingPlayback = it },
                    save = false
                )
            }
        }
        lifecycle.addObserver(observer)
        // Repeats the cleanup for the case where the screen leaves composition without an ON_STOP,
        // such as when navigating away.
        onDispose {
            lifecycle.removeObserver(observer)
            stopPlayback(
                mediaPlayerState = { mediaPlayer },
                setMediaPlayer = { mediaPlayer = it },
                setPlaying = { isPlaying = it },
                setPreparing = { isPreparingPlayback = it }
            )
            finishRecording(
                recorderState = { recorder },
                setRecorder = { recorder = it },
                fileState = { recordingFile },
                setFile = { recordingFile = it },
                setSelection = { selection = it },
                onSelectionChanged = onSelectionChanged,
                setStatus = { playbackStatus = it },
                mediaPlayerState = { mediaPlayer },
                setMediaPlayer = { mediaPlayer = it },
                setPlaying = { isPlaying = it },
                setPreparing = { isPreparingPlayback = it },
                save = false
            )
        }
    }

    // Restarted each time isRecording changes; the loop ends once the recorder is cleared. For
    // example, a start at 10000 ms and a tick at 75900 ms give (65900 / 1000) = 65 seconds.
    LaunchedEffect(isRecording) {
        while (isRecording) {
            recordingSeconds = (SystemClock.elapsedRealtime() - recordingStartedAt) / 1000
            // Polls four times a second, so the shown seconds lag the real time by at most 250 ms.
            delay(250)
        }
    }

    // Receives the document chosen through OpenDocument. A null uri means the user cancelled, and
    // then nothing changes.
    val pickRecording = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            try {
                // Persists the read grant so the uri stays readable after the app restarts. The
                // catch below turns a failure here or in the query into a status message.
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                // Looks up the display name. It falls back to a fixed label when the cursor is
                // null or empty.
                val name = context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getString(0)
                    } else {
                        null
                    }
                } ?: "所选录音"
                selectRecording(
                    uri = uri,
                    name = name,
                    setSelection = { selection = it },
                    onSelectionChanged = onSelectionChanged,
                    setStatus = { playbackStatus = it },
                    mediaPlayerState = { mediaPlayer },
                    setMediaPlayer = { mediaPlayer = it },
                    setPlaying = { isPlaying = it },
                    setPreparing = { isPreparingPlayback = it }
                )
                // Recorded only after a successful pick, so a cancelled or failed pick leaves the
                // RECORDING_SOURCE explanation due.
                recordingPreferences.edit()
                    .putBoolean(FILE_PICKER_COMPLETED, true)
                    .apply()
                hasExplainedFilePicker = true
            } catch (_: RuntimeException) {
                playbackStatus = "无法读取所选文件，请重新选择。"
            }
        }
    }

    // Result of the microphone permission request. Recording starts only when it is granted; a
    // denial shows a status message instead.
    val requestRecordAudio = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startRecording(
                context = context,
                recorderState = { recorder },
                setRecorder = { recorder = it },
                setFile = { recordingFile = it },
                setStartedAt = { recordingStartedAt = it },
                setElapsed = { recordingSeconds = it },
                setStatus = { playbackStatus = it },
                mediaPlayerState = { mediaPlayer },
                setMediaPlayer = { mediaPlayer = it },
                setPlaying = { isPlaying = it },
                setPreparing = { isPreparingPlayback = it }
            )
        } else {
            playbackStatus = "允许麦克风访问后才能录制。"
        }
    }

    // Runs an action once every permission and explanation it needs is in place; it is called
    // directly or after a dialog or launcher result.
    fun continuePendingAction(action: RecordingAction) {
        when (action) {
            // Accepts any audio type and also MP4 video.
            RecordingAction.PICK_FILE ->
                pickRecording.launch(arrayOf("audio/*", "video/mp4"))

            RecordingAction.RECORD -> {
                // The permission is checked again here, because this can run after the storage
                // step without the microphone having been granted.
                if (hasRecordAudioPermission(context)) {
                    startRecording(
                        context = context,
                        recorderState = { recorder },
                        setRecorder = { recorder = it },
                        setFile = { recordingFile = it },
                        setStartedAt = { recordingStartedAt = it },
                        setElapsed = { recordingSeconds = it },
                        setStatus = { playbackStatus = it },
                        mediaPlayerState = { mediaPlayer },
                        setMediaPlayer = { mediaPlayer = it },
                        setPlaying = { isPlaying = it },
                        setPreparing = { isPreparingPlayback = it }
                    )
                } else {
                    requestRecordAudio.launch(Manifest.permission.RECORD_AUDIO)
                }
            }

            RecordingAction.KEEP_SELECTION -> {
                // KEEP_SELECTION needs only storage access, so reaching it just confirms that
                // access is now on.
                playbackStatus = "已开启文件访问，可返回生成通话记录。"
            }
        }
    }

    // Result of the all-files settings page. The result code is ignored because only the access
    // state read again afterwards counts.
    val manageFilesSettings = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        hasStorageAccess = hasRecordingStorageAccess(context)
        val action = pendingAction
        // pendingAction is cleared before it is carried on, so each parked action runs or is
        // reported at most once.
        pendingAction = null
        if (action != null && hasStorageAccess) {
            continuePendingAction(action)
        } else if (action != null) {
            playbackStatus = "文件访问未开启。需要附加录音时，可再次点击上方按钮授权。"
        }
    }

    // Same continuation as the settings launcher, for the runtime storage permission used below
    // Android 11.
    val storagePermissionRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        hasStorageAccess = hasRecordingStorageAccess(context)
        val action = pendingAction
        pendingAction = null
        if (action != null && hasStorageAccess) {
            continuePendingAction(action)
        } else if (action != null) {
            playbackStatus = "文件访问未开启。需要附加录音时，可再次点击上方按钮授权。"
        }
    }

    // The single entry point for the buttons and for the restore check. It clears the old status,
    // reads access again, and either runs the action now or parks it behind a dialog.
    fun showPermissionPrompt(action: RecordingAction) {
        playbackStatus = null
        hasStorageAccess = hasRecordingStorageAccess(context)
        val needsMicrophone = action == RecordingAction.RECORD &&
            !hasRecordAudioPermission(context)
        // A non-null purpose makes the dialog block at the end of this composable appear.
        permissionPurpose = recordingPermissionPurpose(
            hasStorageAccess,
            needsMicrophone,
            action,
            hasExplainedFilePicker
        )
        // With no explanation needed, the action runs at once and nothing is parked.
        if (permissionPurpose == null) {
            continuePendingAction(action)
        } else {
            pendingAction = action
        }
    }

    // Below Android 11 the runtime permission is requested; otherwise the all-files settings page is opened.
    fun launchManageFilesSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            storagePermissionRequest.launch(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            return
        }
        // First tries the settings page for this package, which the package: uri points at.
        val appSpecificIntent = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.fromParts("package", context.packageName, null)
        )
        try {
            manageFilesSettings.launch(appSpecificIntent)
        } catch (_: ActivityNotFoundException) {
            // Falls back to the general all-files access list when no activity handles the page
            // for this package.
            try {
                manageFilesSettings.launch(
                    Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                )
            } catch (_: ActivityNotFoundException) {
                // If neither page can be opened, the parked action is dropped, so a later prompt
                // starts fresh.
                pendingAction = null
                playbackStatus = "无法打开授权页面，请在系统设置中为本应用开启文件访问。"
            }
        }
    }

    // Ask once for file access when a saved selection is restored without it.
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition; the saveable flag keeps it from running
        // again after recreation.
        if (!requestedSelectedFileAccess) {
            requestedSelectedFileAccess = true
            if (selectedUri != null && !hasRecordingStorageAccess(context)) {
                showPermissionPrompt(RecordingAction.KEEP_SELECTION)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Text("‹", style = MaterialTheme.typography.headlineSmall)
            }
            Text(
                text = "插入通话录音文件",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFE5F0FD))
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("当前录音", color = primaryBlueDark, fontWeight = FontWeight.SemiBold)
                // Shows the stored name, or a placeholder when the name is missing or blank.
                Text(
                    text = selection.getString("name").orEmpty().ifBlank { "还未添加录音" },
                    style = MaterialTheme.typography.titleMedium
                )
                Text("选好的录音会在生成通话记录时一并导入。", color = textSecondary)
                if (selectedUri != null) {
                    // Offers to grant access again when a selection exists but storage access is
                    // missing.
                    if (!hasStorageAccess) {
                        TextButton(
                            onClick = {
                                showPermissionPrompt(RecordingAction.KEEP_SELECTION)
                            }
                        ) { Text("授权文件访问") }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Disabled while recording or while a player is preparing; togglePlayback
                        // checks the same two conditions itself.
                        TextButton(
                            enabled = !isRecording && !isPreparingPlayback,
                            onClick = {
                                togglePlayback(
                                    uri = selectedUri,
                                    context = context,
                                    isRecording = isRecording,
                                    isPreparing = isPreparingPlayback,
                                    mediaPlayerState = { mediaPlayer },
                                    setMediaPlayer = { mediaPlayer = it },
                                    isPlaying = isPlaying,
                                    setPlaying = { isPlaying = it },
                                    setPreparing = { isPreparingPlayback = it },
                                    setStatus = { playbackStatus = it }
                                )
                            }
                        ) {
                            // A spinner shows during prepareAsync, between player creation and the
                            // prepared callback.
                            if (isPreparingPlayback) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp
                                )
                                Spacer(Modifier.size(8.dp))
                                Text("加载")
                            } else {
                                Text(if (isPlaying) "暂停" else "试听")
                            }
                        }
                        // Clears the selection by storing a Bundle whose "uri" and "name" are
                        // null, which hides this row on the next recomposition.
                        TextButton(
                            enabled = !isRecording,
                            onClick = {
                                selectRecording(
                                    uri = null,
                                    name = null,
                                    setSelection = { selection = it },
                                    onSelectionChanged = onSelectionChanged,
                                    setStatus = { playbackStatus = it },
                                    mediaPlayerState = { mediaPlayer },
                                    setMediaPlayer = { mediaPlayer = it },
                                    setPlaying = { isPlaying = it },
                                    setPreparing = { isPreparingPlayback = it }
                                )
                            }
                        ) { Text("不添加") }
                    }
                }
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("添加录音", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("可导入 MP3、M4A 等音频，也可从 MP4 提取声音。", color = textSecondary)
            // Disabled while recording, so a picked document cannot replace the selection halfway
            // through a recording.
            Button(
                onClick = {
                    showPermissionPrompt(RecordingAction.PICK_FILE)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isRecording
            ) { Text("从文件选择录音") }
            // The same button starts and stops. Stopping saves the file as the new selection when
            // it holds any data.
            OutlinedButton(
                onClick = {
                    if (isRecording) {
                        finishRecording(
                            recorderState = { recorder },
                            setRecorder = { recorder = it },
                            fileState = { recordingFile },
                            setFile = { recordingFile = it },
                            setSelection = { selection = it },
                            onSelectionChanged = onSelectionChanged,
                            setStatus = { playbackStatus = it },
                            mediaPlayerState = { mediaPlayer },
                            setMediaPlayer = { mediaPlayer = it },
                            setPlaying = { isPlaying = it },
                            setPreparing = { isPreparingPlayback = it },
                            save = true
                        )
                    } else {
                        showPermissionPrompt(RecordingAction.RECORD)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                if (isRecording) {
                    // Formats as minutes:seconds; Locale.ROOT keeps the digits ASCII. For example,
                    // 65 seconds shows as 01:05.
                    Text("停止录制  %02d:%02d".format(Locale.ROOT, recordingSeconds / 60, recordingSeconds % 60))
                } else {
                    Text("用麦克风录一段")
                }
            }
            Text("现场录音仅保存在本机，离开页面会结束录制。", color = textSecondary)
            playbackStatus?.let { Text(it, color = textSecondary) }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Text(
                text = "录音创建的是本次使用的虚拟文件，原文件不会被移动或删除。",
                modifier = Modifier.padding(16.dp),
                color = textSecondary
            )
        }
    }

    // The dialog is shown whenever a purpose is set; showPermissionPrompt sets it and confirming
    // or dismissing clears it.
    permissionPurpose?.let { purpose ->
        val dismiss = remember(permissionPurpose, pendingAction) {
            {
                permissionPurpose = null
                pendingAction = null
            }
        }
        // Dismissing drops both the purpose and the parked action. Confirming keeps the action
        // parked while the settings or permission page is open.
        PermissionExplanationDialog(
            purpose = purpose,
            onDismiss = dismiss,
            onConfirm = {
                permissionPurpose = null
                val action = pendingAction
                if (action != null) {
                    // Storage is still missing, so the launcher result continues the action.
                    // Otherwise the dialog only explained the microphone or the file source, and
                    // the action goes on here.
                    if (!hasRecordingStorageAccess(context)) {
                        launchManageFilesSettings()
                    } else {
                        hasStorageAccess = true
                        pendingAction = null
                        continuePendingAction(action)
                    }
                }
            }
        )
    }
}

/**
 * Picks the explanation to show, in priority order: storage together with microphone, storage
 * together with file picking, storage alone, microphone alone, then the one-time file source note.
 * For example, no storage access and RECORD without the microphone gives
 * RECORDING_MICROPHONE_AND_DIRECTORY; with access, PICK_FILE gives null once the picker has been
 * explained.
 */
private fun recordingPermissionPurpose(
    hasStorageAccess: Boolean,
    needsMicrophone: Boolean,
    action: RecordingAction,
    hasExplainedFilePicker: Boolean
): PermissionPurpose? = when {
    !hasStorageAccess && needsMicrophone ->
        PermissionPurpose.RECORDING_MICROPHONE_AND_DIRECTORY
    !hasStorageAccess && action == RecordingAction.PICK_FILE ->
        PermissionPurpose.RECORDING_FILE_AND_DIRECTORY
    !hasStorageAccess -> PermissionPurpose.RECORDING_DIRECTORY
    needsMicrophone -> PermissionPurpose.MICROPHONE
    action == RecordingAction.PICK_FILE && !hasExplainedFilePicker ->
        PermissionPurpose.RECORDING_SOURCE
    else -> null
}

/**
 * The picker's showPermissionPrompt and continuePendingAction for click handlers that keep the
 * screen's state in MutableState holders: the same dialog purpose is chosen, and with none needed
 * the action runs at once.
 */
internal fun requestAction(
    context: Context,
    status: MutableState<String>,
    storageReady: MutableState<Boolean>,
    filePickerExplained: MutableState<Boolean>,
    permissionPurpose: MutableState<PermissionPurpose?>,
    pickFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    requestMicrophone: ManagedActivityResultLauncher<String, Boolean>,
    recorder: MutableState<MediaRecorder?>,
    player: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    isPreparing: MutableState<Boolean>,
    recordingFile: MutableState<File?>,
    recordingStartedAt: MutableState<Long>,
    elapsed: MutableState<Long>,
    pendingAction: MutableState<RecordingAction?>,
    action: RecordingAction
) {
    // The status here is a non-null String, so an empty string stands for "no message" where the
    // composable uses null.
    status.value = ""
    storageReady.value = hasRecordingStorageAccess(context)
    permissionPurpose.value = recordingPermissionPurpose(
        storageReady.value,
        action == RecordingAction.RECORD && !hasRecordAudioPermission(context),
        action,
        filePickerExplained.value
    )
    // Unlike the composable version, the action is not cleared from pendingAction when it runs at
    // once; it is only set when a dialog is needed.
    if (permissionPurpose.value != null) {
        pendingAction.value = action
        return
    }
    when (action) {
        RecordingAction.PICK_FILE -> pickFile.launch(arrayOf("audio/*", "video/mp4"))
        RecordingAction.RECORD -> if (hasRecordAudioPermission(context)) {
            startRecording(
                context = context,
                recorderState = { recorder.value },
                setRecorder = { recorder.value = it },
                setFile = { recordingFile.value = it },
                setStartedAt = { recordingStartedAt.value = it },
                setElapsed = { elapsed.value = it },
                setStatus = { status.value = it.orEmpty() },
                mediaPlayerState = { player.value },
                setMediaPlayer = { player.value = it },
                setPlaying = { isPlaying.value = it },
                setPreparing = { isPreparing.value = it }
            )
        } else {
            requestMicrophone.launch(Manifest.permission.RECORD_AUDIO)
        }
        RecordingAction.KEEP_SELECTION -> status.value = "已开启文件访问，可返回生成通话记录。"
    }
}

private fun hasRecordAudioPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
}

/**
 * Clears the state before releasing, so the UI and any late listener no longer see the old player.
 * A second call finds null and releases nothing.
 */
internal fun stopPlayback(
    mediaPlayerState: () -> MediaPlayer?,
    setMediaPlayer: (MediaPlayer?) -> Unit,
    setPlaying: (Boolean) -> Unit,
    setPreparing: (Boolean) -> Unit
) {
    val currentPlayer = mediaPlayerState()
    setMediaPlayer(null)
    setPlaying(false)
    setPreparing(false)
    currentPlayer?.release()
}

// stopPlayback, togglePlayback and finishRecording on MutableState holders, as the picker's
// callback classes (CallRecordingPickerDisposable, TogglePlaybackAction) keep them.
internal fun stopPlayback(
    player: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    isPreparing: MutableState<Boolean>
) = stopPlayback({ player.value }, { player.value = it }, { isPlaying.value = it }, { isPreparing.value = it })

/**
 * Adapts the lambda-based togglePlayback to MutableState holders, reading isPreparing and
 * isPlaying as values at call time and turning a null status into an empty string.
 */
internal fun togglePlayback(
    recording: Boolean,
    selectedUri: Uri?,
    context: Context,
    isPreparing: MutableState<Boolean>,
    player: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    status: MutableState<String>
) = togglePlayback(
    selectedUri, context, recording, isPreparing.value, { player.value }, { player.value = it },
    isPlaying.value, { isPlaying.value = it }, { isPreparing.value = it }, { status.value = it.orEmpty() }
)

/**
 * Adapts finishRecording to MutableState holders; a null status becomes an empty string.
 */
internal fun finishRecording(
    recorder: MutableState<MediaRecorder?>,
    recordingFile: MutableState<File?>,
    onSelectionChanged: (Bundle?) -> Unit,
    player: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    isPreparing: MutableState<Boolean>,
    selection: MutableState<Bundle?>,
    status: MutableState<String>,
    save: Boolean
) = finishRecording(
    { recorder.value }, { recorder.value = it }, { recordingFile.value }, { recordingFile.value = it },
    { selection.value = it }, onSelectionChanged, { status.value = it.orEmpty() }, { player.value },
    { player.value = it }, { isPlaying.value = it }, { isPreparing.value = it }, save
)

// selectRecording on the MutableState holders, as ClearRecordingSelectionAction keeps them.
internal fun selectRecording(
    onSelectionChanged: (Bundle?) -> Unit,
    player: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    isPreparing: MutableState<Boolean>,
    selection: MutableState<Bundle?>,
    status: MutableState<String>,
    uri: Uri?,
    name: String?
) = selectRecording(
    uri, name, { selection.value = it }, onSelectionChanged, { status.value = it.orEmpty() },
    { player.value }, { player.value = it }, { isPlaying.value = it }, { isPreparing.value = it }
)

/**
 * Replaces the selection. It stops playback first, so a player for the old uri is not left
 * running, then stores the same Bundle locally and passes it to the caller. A null uri and name
 * clear the selection.
 */
private fun selectRecording(
    uri: Uri?,
    name: String?,
    setSelection: (Bundle) -> Unit,
    onSelectionChanged: (Bundle) -> Unit,
    setStatus: (String?) -> Unit,
    mediaPlayerState: () -> MediaPlayer?,
    setMediaPlayer: (MediaPlayer?) -> Unit,
    setPlaying: (Boolean) -> Unit,
    setPreparing: (Boolean) -> Unit
) {
    stopPlayback(mediaPlayerState, setMediaPlayer, setPlaying, setPreparing)
    val bundle = Bundle()
    bundle.putString("uri", uri?.toString())
    bundle.putString("name", name)
    setSelection(bundle)
    onSelectionChanged(bundle)
    // A successful selection removes any earlier error or hint.
    setStatus(null)
}

/**
 * Pauses or resumes an existing player, or creates one and prepares it asynchronously. isPlaying
 * is the value at call time and decides the direction of the toggle.
 */
internal fun togglePlayback(
    uri: Uri?,
    context: Context,
    isRecording: Boolean,
    isPreparing: Boolean,
    mediaPlayerState: () -> MediaPlayer?,
    setMediaPlayer: (MediaPlayer?) -> Unit,
    isPlaying: Boolean,
    setPlaying: (Boolean) -> Unit,
    setPreparing: (Boolean) -> Unit,
    setStatus: (String?) -> Unit
) {
    // Does nothing while recording or preparing, and does nothing when no uri is selected.
    if (isRecording || isPreparing) return
    val targetUri = uri ?: return
    try {
        val current = mediaPlayerState()
        if (current != null) {
            if (isPlaying) {
                current.pause()
            } else {
                current.start()
            }
            // Flips the flag from the value the caller passed in, for example true after start()
            // when the player was paused.
            setPlaying(!isPlaying)
            return
        }
        val player = MediaPlayer()
        // The player is stored before preparing, so stopPlayback can release it while preparation
        // is still running.
        setMediaPlayer(player)
        setPreparing(true)
        player.setDataSource(context, targetUri)
        // The identity check ignores a prepared callback from a player that was stopped or
        // replaced in the meantime.
        player.setOnPreparedListener { preparedPlayer ->
            if (mediaPlayerState() === preparedPlayer) {
                setPreparing(false)
                preparedPlayer.start()
                setPlaying(true)
            }
        }
        player.setOnCompletionListener {
            stopPlayback(mediaPlayerState, setMediaPlayer, setPlaying, setPreparing)
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener { _, _, _ ->
            stopPlayback(mediaPlayerState, setMediaPlayer, setPlaying, setPreparing)
            setStatus("无法试听这段录音，请更换文件。")
            true
        }
        player.prepareAsync()
    } catch (_: Exception) {
        stopPlayback(mediaPlayerState, setMediaPlayer, setPlaying, setPreparing)
        setStatus("无法试听这段录音，请更换文件。")
    }
}

/**
 * Starts a microphone recording into a new .m4a file under the app's private files directory.
 * State is updated only after the recorder has started.
 */
private fun startRecording(
    context: Context,
    recorderState: () -> MediaRecorder?,
    setRecorder: (MediaRecorder?) -> Unit,
    setFile: (File?) -> Unit,
    setStartedAt: (Long) -> Unit,
    setElapsed: (Long) -> Unit,
    setStatus: (String?) -> Unit,
    mediaPlayerState: () -> MediaPlayer?,
    setMediaPlayer: (MediaPlayer?) -> Unit,
    setPlaying: (Boolean) -> Unit,
    setPreparing: (Boolean) -> Unit
) {
    // Guards against a second recorder while one is already running.
    if (recorderState() != null) return
    // Stops any preview first, so playback is not running during recording.
    stopPlayback(mediaPlayerState, setMediaPlayer, setPlaying, setPreparing)
    var nextRecorder: MediaRecorder? = null
    var output: File? = null
    try {
        val directory = File(context.filesDir, "call_recording_sources")
        // check throws IllegalStateException when the directory can neither be found nor created;
        // the catch below reports it.
        check(directory.isDirectory || directory.mkdirs())
        // createTempFile gives each recording a unique name in the directory, so earlier
        // recordings are not overwritten.
        output = File.createTempFile("录音_", ".m4a", directory)
        nextRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        // MediaRecorder needs this order: source, then format, then encoder and output file, then
        // prepare and start. Changing it makes the calls throw.
        nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        nextRecorder.setOutputFile(output.absolutePath)
        nextRecorder.prepare()
        nextRecorder.start()
        setFile(output)
        // The start time is set before the recorder, so the timer effect started by the recorder
        // change reads the new time. Elapsed is reset so the old count is not shown.
        setStartedAt(SystemClock.elapsedRealtime())
        setElapsed(0)
        setRecorder(nextRecorder)
        setStatus(null)
    } catch (_: Exception) {
        // On any failure the half-configured recorder is released and the empty temp file deleted,
        // leaving no recording state behind.
        nextRecorder?.release()
        output?.delete()
        setStatus("无法启动录音，请检查麦克风权限后重试。")
    }
}

/**
 * Ends the active recording. With save true and a non-empty file, the file becomes the selection;
 * otherwise the file is deleted. Returns at once when no recorder exists.
 */
internal fun finishRecording(
    recorderState: () -> MediaRecorder?,
    setRecorder: (MediaRecorder?) -> Unit,
    fileState: () -> File?,
    setFile: (File?) -> Unit,
    setSelection: (Bundle) -> Unit,
    onSelectionChanged: (Bundle) -> Unit,
    setStatus: (String?) -> Unit,
    mediaPlayerState: () -> MediaPlayer?,
    setMediaPlayer: (MediaPlayer?) -> Unit,
    setPlaying: (Boolean) -> Unit,
    setPreparing: (Boolean) -> Unit,
    save: Boolean
) {
    val currentRecorder = recorderState() ?: return
    val output = fileState()
    // State is cleared before stop(), so repeated calls from the lifecycle observer and onDispose
    // return early.
    setRecorder(null)
    setFile(null)
    // MediaRecorder.stop() throws when no usable data was captured, for example when stopped right
    // after starting; that counts as a failed recording.
    val stopped = runCatching { currentRecorder.stop() }.isSuccess
    currentRecorder.release()
    // For example, stopping after a few seconds gives stopped = true and a file length above zero,
    // so it is selected under its temp file name.
    if (save && stopped && output != null && output.length() > 0L) {
        selectRecording(
            uri = output.toUri(),
            name = output.name,
            setSelection = setSelection,
            onSelectionChanged = onSelectionChanged,
            setStatus = setStatus,
            mediaPlayerState = mediaPlayerState,
            setMediaPlayer = setMediaPlayer,
            setPlaying = setPlaying,
            setPreparing = setPreparing
        )
    } else {
        output?.delete()
        // Only an explicit stop reports the empty result; cleanup on leaving the screen deletes
        // the file silently.
        if (save) {
            setStatus("没有录到可用声音，请录制几秒后再停止。")
        }
    }
}
