/*
 * Lets the user preview, pick and record the audio used for calls. The list comes from
 * CallAudioCatalog.allEntries, and each entry's length is read once per list with
 * MediaMetadataRetriever. The round button on a row plays a preview through a single MediaPlayer,
 * tracked by previewPlayer and playingIndex. Tapping a row's title stores its id both in screen
 * state and in SettingsStore. The bottom button records to a temp file once the microphone
 * permission is held; stopping opens a rename overlay that moves the file into the recordings
 * folder, reloads the list and selects the new recording.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.elmeren.generator.data.CallAudioCatalog
import com.elmeren.generator.data.CallAudioEntry
import com.elmeren.generator.data.SettingsStore
import com.elmeren.generator.ui.components.PermissionExplanationDialog
import com.elmeren.generator.ui.components.PermissionPurpose
import com.elmeren.generator.ui.theme.BorderGray
import com.elmeren.generator.ui.theme.PrimaryBlue
import com.elmeren.generator.ui.theme.PrimaryBlueDark
import com.elmeren.generator.ui.theme.TextPrimary
import com.elmeren.generator.ui.theme.TextSecondary
import com.elmeren.generator.ui.theme.ToggleOnGreen
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Seconds are truncated, not rounded, and minutes are not capped at 59. For example, 125900 ms
 * gives 125 s and shows "02:05", while 3725000 ms shows "62:05". Zero or a negative value returns
 * "00:00" before any division.
 */
private fun formatDurationMs(ms: Long): String {
    if (ms <= 0L) return "00:00"
    val totalSec = TimeUnit.MILLISECONDS.toSeconds(ms)
    val m = totalSec / 60
    val s = totalSec % 60
    return String.format(Locale.getDefault(), "%02d:%02d", m, s)
}

/**
 * Opens the raw resource as a file descriptor and passes its start offset and length, so the
 * retriever reads only that resource's bytes. Returns 0 if opening, reading or parsing fails, or
 * if the duration key is missing, so callers never see an exception.
 */
private fun readRawDurationMs(context: Context, rawResId: Int): Long {
    val mmr = MediaMetadataRetriever()
    var dur = 0L
    try {
        // use closes the AssetFileDescriptor as soon as setDataSource returns, and the duration is
        // read after that.
        context.resources.openRawResourceFd(rawResId).use { fd ->
            mmr.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        }
        // The duration metadata is a decimal string in milliseconds; a missing or non-numeric
        // value becomes 0.
        dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    } catch (_: Exception) {
    } finally {
        // release has its own try, so a failing release cannot replace a duration that was already
        // read.
        try {
            mmr.release()
        } catch (_: Exception) {
        }
    }
    return dur
}

/**
 * Works like readRawDurationMs but takes a file path, and returns 0 when the path cannot be read.
 */
private fun readFileDurationMs(filePath: String): Long {
    val mmr = MediaMetadataRetriever()
    var dur = 0L
    try {
        mmr.setDataSource(filePath)
        dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    } catch (_: Exception) {
    } finally {
        try {
            mmr.release()
        } catch (_: Exception) {
        }
    }
    return dur
}

/**
 * Returns a recorder that is already recording, paired with its output file, or null on any
 * failure. The caller then owns both and must stop and release the recorder. Setters run in the
 * order MediaRecorder needs: source, then output format, then encoder, then the remaining options,
 * then prepare and start. The file goes into the recordings folder as "tmp_" plus the current
 * milliseconds.
 */
private fun startRecording(context: Context): Pair<MediaRecorder, File>? {
    var out: File? = null
    var mr: MediaRecorder? = null
    return try {
        val dir = CallAudioCatalog.recordingsDir(context)
        out = File(dir, "tmp_${System.currentTimeMillis()}.m4a")
        // From API 31 the recorder is built with the context; older versions use the deprecated
        // no-argument constructor.
        mr = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // AAC at 44100 Hz and 96000 bit/s in an MPEG-4 container, which matches the .m4a
        // extension.
        mr.setAudioSamplingRate(44100)
        mr.setAudioEncodingBitRate(96000)
        mr.setOutputFile(out.absolutePath)
        mr.prepare()
        mr.start()
        mr to out
    } catch (_: Exception) {
        // The recorder is released and its temp file removed, so a failed start leaves nothing.
        mr?.release()
        out?.delete()
        null
    }
}

@Composable
fun CallAudioScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The selection survives recreation via rememberSaveable and is also persisted in
    // SettingsStore. Player and recorder use plain remember because they can't go into a
    // saved-state Bundle; the recording files are saved, so a recording stopped by recreation can
    // still be saved.
    var selectedAudioRef by rememberSaveable { mutableStateOf(SettingsStore.getSelectedCallAudioRef(context)) }
    // The list is loaded once and replaced only after a recording is saved successfully.
    var entries by remember { mutableStateOf(CallAudioCatalog.allEntries(context)) }
    // -1 means nothing is playing; any other value is the index in entries of the row that is
    // playing.
    var playingIndex by remember { mutableIntStateOf(-1) }
    var previewPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    // Holds the output file while recording and is cleared when recording stops.
    var tempRecordFile by rememberSaveable { mutableStateOf<File?>(null) }
    var isRecording by rememberSaveable { mutableStateOf(false) }
    var showPermissionDialog by rememberSaveable { mutableStateOf(false) }
    var showRenameDialog by rememberSaveable { mutableStateOf(false) }
    // The stopped recording waiting in the rename overlay; save or cancel clears it.
    var pendingRecordedFile by rememberSaveable { mutableStateOf<File?>(null) }
    var renameInput by rememberSaveable { mutableStateOf("") }

    // Keyed on entries, so durations are read again only when the list object is replaced. The
    // result lines up by index with entries, with 0 when an entry has neither a raw resource nor a
    // path.
    val durations = remember(entries) {
        entries.map { e ->
            when {
                e.rawResId != null -> readRawDurationMs(context, e.rawResId)
                !e.filePath.isNullOrBlank() -> readFileDurationMs(e.filePath)
                else -> 0L
            }
        }
    }

    // Shared by the play toggle, completion, playback errors and disposal. previewPlayer and
    // playingIndex are reset even when stop or release throws, so the UI never shows a pause icon
    // for a released player.
    fun stopPreview() {
        try {
            previewPlayer?.apply {
                // stop is called only while playing; release alone handles a player that is
                // prepared but idle.
                if (isPlaying) stop()
                release()
            }
        } catch (_: Exception) {
        }
        previewPlayer = null
        playingIndex = -1
    }

    // Runs after the system permission prompt. When granted, it repeats the start path of the
    // record button. When denied, it shows a toast and changes no state.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            val res = startRecording(context)
            if (res != null) {
                recorder = res.first
                tempRecordFile = res.second
                isRecording = true
                Toast.makeText(context, "开始录音", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "录音启动失败", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "允许麦克风访问后才能录制。", Toast.LENGTH_SHORT).show()
        }
    }

    // With the Unit key, onDispose runs once, when the screen leaves composition. It stops the
    // preview and, while recording, the recorder. tempRecordFile and isRecording are not changed
    // here.
    DisposableEffect(Unit) {
        onDispose {
            stopPreview()
            if (isRecording) {
                try {
                    // stop and release are wrapped separately, so a failing stop still lets
                    // release run.
                    recorder?.stop()
                } catch (_: Exception) {
                }
                try {
                    recorder?.release()
                } catch (_: Exception) {
                }
                recorder = null
            }
        }
    }

    // Top bar, then the list taking the remaining height, then the record panel.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(PrimaryBlueDark)
                .padding(horizontal = 8.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier
                    .size(40.dp)
                    .padding(4.dp)
                    .clickable { onBack() },
                tint = Color.White
            )
            Text(
                "通话语音",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            // Same width as the back icon, so the weighted title stays centred.
            Spacer(Modifier.size(40.dp))
        }

        Column(modifier = Modifier.weight(1f)) {
            // The index ties each row to its entry in durations and to playingIndex.
            entries.forEachIndexed { index, entry ->
                if (index > 0) Divider(thickness = 1.dp, color = BorderGray)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(ToggleOnGreen)
                            .clickable {
                                // Tapping the row that is playing stops it. Tapping any other row
                                // stops the current preview first, so at most one player exists at
                                // a time.
                                if (playingIndex == index) {
                                    stopPreview()
                                } else {
                                    stopPreview()
                                    try {
                                        val p = when {
                                            // MediaPlayer.create returns a player that is already
                                            // prepared, or null if it fails.
                                            entry.rawResId != null -> MediaPlayer.create(context, entry.rawResId)
                                            !entry.filePath.isNullOrBlank() -> {
                                                // A player built from a path has to be prepared
                                                // before start; prepare blocks until ready. It is
                                                // held first, so a failure releases it below.
                                                MediaPlayer().apply {
                                                    previewPlayer = this
                                                    setDataSource(entry.filePath)
                                                    prepare()
                                                }
                                            }
                                            else -> null
                                        } ?: return@clickable
                                        // For the path branch this is the same player that was
                                        // stored before prepare; for a raw resource, this is where
                                        // it is first stored.
                                        previewPlayer = p
                                        // When playback ends, the player is released and the row's
                                        // icon goes back to play.
                                        p.setOnCompletionListener {
                                            stopPreview()
                                        }
                                        p.start()
                                        // Set only after start succeeds, so the pause icon appears
                                        // only for a player that really started.
                                        playingIndex = index
                                    } catch (_: Exception) {
                                        // Because previewPlayer already holds the player, a
                                        // failure in setDataSource, prepare or start releases it
                                        // here.
                                        stopPreview()
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (playingIndex == index) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = if (playingIndex == index) "暂停" else "试听",
                            modifier = Modifier.size(22.dp),
                            tint = Color.White
                        )
                    }
                    // Selecting writes the entry id to state, which drives the check mark, and to
                    // SettingsStore, so the choice outlasts the screen.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 12.dp)
                            .clickable {
                                selectedAudioRef = entry.id
                                SettingsStore.setSelectedCallAudioRef(context, entry.id)
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            entry.title,
                            modifier = Modifier.weight(1f),
                            color = TextPrimary,
                            fontSize = 16.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // After a save, selectedAudioRef becomes "file:" plus the absolute path,
                        // so the mark shows on the new row only where its id has that form.
                        if (selectedAudioRef == entry.id) {
                            Icon(
                                Icons.Default.Check,
                                contentDescription = "已选",
                                modifier = Modifier
                                    .padding(start = 8.dp)
                                    .size(22.dp),
                                tint = ToggleOnGreen
                            )
                        }
                    }
                    // getOrNull shows "00:00" if durations is shorter than entries.
                    Text(
                        formatDurationMs(durations.getOrNull(index) ?: 0L),
                        modifier = Modifier.padding(start = 8.dp),
                        color = TextSecondary,
                        fontSize = 14.sp
                    )
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(PrimaryBlueDark)
                .padding(top = 20.dp, bottom = 28.dp),
            contentAlignment = Alignment.Center
        ) {
            // A single button toggles on isRecording: it stops when recording and starts
            // otherwise.
            Column(
                modifier = Modifier.clickable {
                    if (isRecording) {
                        // The recorder is copied to a local first, because the state field is
                        // cleared below.
                        val r = recorder
                        try {
                            r?.stop()
                        } catch (_: Exception) {
                        }
                        try {
                            r?.release()
                        } catch (_: Exception) {
                        }
                        recorder = null
                        // The temp file is taken and cleared before the overlay opens, so a second
                        // stop tap finds no file.
                        val out = tempRecordFile
                        tempRecordFile = null
                        isRecording = false
                        // The overlay opens only if the output file exists. The suggested name is
                        // a prefix plus the current time as yyyyMMdd_HHmmss.
                        if (out != null && out.exists()) {
                            pendingRecordedFile = out
                            renameInput = "录音_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}"
                            showRenameDialog = true
                        } else {
                            Toast.makeText(context, "录音文件保存失败", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // The permission is checked at every tap. When it is granted, recording
                        // starts right away. When it is not, an explanation dialog is shown first,
                        // and the system prompt is launched only from its confirm button.
                        val hasPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                        if (hasPerm) {
                            val res = startRecording(context)
                            if (res != null) {
                                recorder = res.first
                                tempRecordFile = res.second
                                isRecording = true
                                Toast.makeText(context, "开始录音", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, "录音启动失败", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            showPermissionDialog = true
                        }
                    }
                },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(ToggleOnGreen.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(ToggleOnGreen),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (isRecording) Icons.Default.Stop else Icons.Default.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                            tint = Color.White
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(if (isRecording) "停止录音" else "开始录音", color = Color.White, fontSize = 13.sp)
            }
        }
    }

    // Confirm hides the dialog before launching the request through permLauncher; dismiss only
    // hides it.
    if (showPermissionDialog) {
        PermissionExplanationDialog(
            purpose = PermissionPurpose.MICROPHONE,
            onDismiss = { showPermissionDialog = false },
            onConfirm = {
                showPermissionDialog = false
                permLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        )
    }

    if (showRenameDialog) {
        // Drawn after the main column, so it covers the screen. It is a full-screen Box rather
        // than a platform dialog.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                // Consumes clicks so the content behind the dialog stays inactive
                .clickable { },
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .padding(16.dp)
            ) {
                Text("保存录音", fontSize = 17.sp, fontWeight = FontWeight.Medium, color = TextPrimary)
                Spacer(Modifier.height(8.dp))
                Text("请修改音频文件名称", fontSize = 14.sp, color = TextSecondary)
                Spacer(Modifier.height(10.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, BorderGray, RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                ) {
                    // Edits renameInput directly, with a hint shown while the text is blank.
                    BasicTextField(
                        value = renameInput,
                        onValueChange = { renameInput = it },
                        singleLine = true,
                        decorationBox = { inner ->
                            if (renameInput.isBlank()) {
                                Text("请输入文件名", fontSize = 14.sp, color = TextSecondary)
                            }
                            inner()
                        }
                    )
                }
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, BorderGray, RoundedCornerShape(8.dp))
                            .clickable {
                                // Cancel deletes the recording and closes the overlay, leaving no
                                // file behind.
                                pendingRecordedFile?.delete()
                                pendingRecordedFile = null
                                showRenameDialog = false
                            },
                        contentAlignment = Alignment.Center
                    ) { Text("取消", color = TextSecondary, fontSize = 15.sp) }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(PrimaryBlue)
                            .clickable {
                                val src = pendingRecordedFile
                                // The trimmed input is used as the file name as typed, plus
                                // ".m4a". If it is blank, the prefix plus the current milliseconds
                                // is used instead.
                                val inputName = renameInput.trim().ifBlank { "录音_${System.currentTimeMillis()}" }
                                if (src != null && src.exists()) {
                                    val dest = File(CallAudioCatalog.recordingsDir(context), "$inputName.m4a")
                                    // A file with the same name is deleted first, so saving
                                    // replaces it.
                                    if (dest.exists()) dest.delete()
                                    // The overlay closes whether renameTo succeeds or not. When it
                                    // fails, the recording stays at its temp path and
                                    // pendingRecordedFile is dropped.
                                    val ok = src.renameTo(dest)
                                    pendingRecordedFile = null
                                    showRenameDialog = false
                                    if (ok) {
                                        // Replacing entries makes durations recompute. The new
                                        // file is then selected with a "file:" reference in both
                                        // state and SettingsStore.
                                        entries = CallAudioCatalog.allEntries(context)
                                        val ref = "file:${dest.absolutePath}"
                                        selectedAudioRef = ref
                                        SettingsStore.setSelectedCallAudioRef(context, ref)
                                        Toast.makeText(context, "已保存录音", Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(context, "保存失败，请重试", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    // If the file is already gone, the overlay just closes with a
                                    // toast.
                                    pendingRecordedFile = null
                                    showRenameDialog = false
                                    Toast.makeText(context, "录音文件不存在", Toast.LENGTH_SHORT).show()
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) { Text("保存", color = Color.White, fontSize = 15.sp) }
                }
            }
        }
    }
}
