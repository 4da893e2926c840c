package com.elmeren.generator.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.SettingsStore

// Marks the gallery explanation as seen, then opens the gallery picker.
internal class OpenGalleryAction(
    private val context: Context,
    private val video: Boolean,
    private val pendingGalleryVideo: MutableState<Boolean?>,
    private val galleryExplained: MutableState<Boolean>,
    private val videoPicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val imagePicker: ManagedActivityResultLauncher<Intent, ActivityResult>
) : () -> Unit {
    /**
     * Clears the pending choice and records the explanation as seen, both in memory and in
     * SettingsStore.
     */
    override fun invoke() {
        pendingGalleryVideo.value = null
        galleryExplained.value = true
        SettingsStore.markFeedbackGalleryExplanationSeen(context)
        // Runs after the flags are set, so openGallery receives galleryExplained already true.
        openGallery(videoPicker, imagePicker, context, galleryExplained, pendingGalleryVideo, video)
    }
}

/**
 * Until the gallery has been explained once, only records which picker was asked for, and the
 * screen shows the explanation; after that opens the system picker: several images or one video.
 */
internal fun openGallery(
    videoPicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    imagePicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    galleryExplained: MutableState<Boolean>,
    pendingGalleryVideo: MutableState<Boolean?>,
    wantVideo: Boolean
) {
    if (!galleryExplained.value) {
        pendingGalleryVideo.value = wantVideo
        return
    }
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(if (wantVideo) "video/*" else "image/*")
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !wantVideo)
    try {
        (if (wantVideo) videoPicker else imagePicker).launch(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "没有可用的相册", Toast.LENGTH_SHORT).show()
    }
}
