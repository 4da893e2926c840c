/*
 * Wraps the feedback form in a white card with 16dp rounded corners, as one item of a lazy list.
 * Form state arrives as MutableState holders created by the caller, so any write to them is seen
 * wherever else those same holders are read. The class keeps no state of its own and only forwards
 * every constructor value, in order, to FeedbackFormContent, whose result becomes the Surface's
 * content. Unlike the inbox item, the inbox here is non-null.
 */
package com.elmeren.generator.ui.screens

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elmeren.generator.data.FeedbackInbox
import com.elmeren.generator.data.FeedbackRepository
import kotlinx.coroutines.CoroutineScope

/**
 * count is the only plain value and stays fixed for this instance; the rest are state holders,
 * result launchers or shared services.
 */
internal class FeedbackSurfaceItem(
    private val text: MutableState<String>,
    private val didAttemptSubmission: MutableState<Boolean>,
    private val requestId: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val count: Int,
    private val imageValues: MutableState<ArrayList<String>>,
    private val checkingAttachments: MutableState<Boolean>,
    private val videoPicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val imagePicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val galleryExplained: MutableState<Boolean>,
    private val pendingGalleryVideo: MutableState<Boolean?>,
    private val videoValue: MutableState<String?>,
    private val mediaPreview: MutableState<FeedbackMedia?>,
    private val attachmentError: MutableState<String?>,
    private val resolver: ContentResolver,
    private val scope: CoroutineScope,
    private val preparingAttachments: MutableState<Boolean>,
    private val repository: FeedbackRepository,
    private val inbox: FeedbackInbox,
    private val showReceipt: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Arguments are passed positionally and several share a type, such as four
        // MutableState<Boolean> values, so swapping two would still compile but wire the wrong
        // state.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            content = FeedbackFormContent(
                text,
                didAttemptSubmission,
                requestId,
                sending,
                count,
                imageValues,
                checkingAttachments,
                videoPicker,
                imagePicker,
                context,
                galleryExplained,
                pendingGalleryVideo,
                videoValue,
                mediaPreview,
                attachmentError,
                resolver,
                scope,
                preparingAttachments,
                repository,
                inbox,
                showReceipt
            )
        )
    }
}
