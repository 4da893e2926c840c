package com.elmeren.generator.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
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
