/*
 * Callback that opens the gallery for an image. It passes both picker launchers, the context and
 * the shared galleryExplained and pendingGalleryVideo states unchanged to openGallery, with
 * wantVideo set to false.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class OpenImageGallery(
    private val videoPicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val imagePicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val galleryExplained: MutableState<Boolean>,
    private val pendingGalleryVideo: MutableState<Boolean?>
) : () -> Unit {
    override fun invoke() {
        // This call differs from the one in OpenVideoGallery only in the wantVideo flag.
        openGallery(
            videoPicker,
            imagePicker,
            context,
            galleryExplained,
            pendingGalleryVideo,
            wantVideo = false
        )
    }
}
