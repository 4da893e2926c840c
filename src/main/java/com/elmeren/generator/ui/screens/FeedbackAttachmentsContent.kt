/*
 * Builds the feedback form's Compose UI: a description field, image and video attachment buttons
 * with one row per chosen file, status and error lines, and a submit button. The caller owns every
 * piece of state as MutableState holders. FeedbackFormContent wraps those holders in one private
 * class instance and returns a composable lambda that draws it. Content reads the holders' current
 * values to decide what is shown and enabled. It also hands the same holders to the action objects
 * it uses as callbacks. The sending and checkingAttachments flags together gate attachment
 * picking, removal and submission, while text editing depends on sending alone.
 */
package com.elmeren.generator.ui.screens

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeren.generator.data.FEEDBACK_IMAGE_LIMIT
import com.elmeren.generator.data.FeedbackAttachment
import com.elmeren.generator.data.FeedbackInbox
import com.elmeren.generator.data.FeedbackRepository
import com.elmeren.generator.ui.theme.PrimaryBlueDark
import com.elmeren.generator.ui.theme.TextPrimary
import com.elmeren.generator.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the caller's holders and collaborators so Content can read and pass them on; it has no
 * state of its own. count is a plain Int rather than a holder, so the number shown under the text
 * field stays as passed for this instance.
 */
private class FeedbackAttachmentsContent(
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
    private val showReceipt: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("描述问题", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            val currentText = text.value
            val enabled = !sending.value
            // Keyed on the three holders, the same limiter object survives recompositions and is
            // rebuilt only when a different holder is passed in. Every other callback below is
            // constructed anew on each recomposition.
            val onValueChange = remember(
                text, 
                didAttemptSubmission, 
                requestId
            ) { FeedbackTextLimiter(text, didAttemptSubmission, requestId) }
            
            // The supporting row pushes count to the end with a weighted Spacer and stays empty
            // when count is zero or less. Editing is disabled only while sending, not while
            // attachments are being checked.
            OutlinedTextField(
                value = currentText,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                placeholder = { Text("写清操作步骤、看到的现象和你的预期；没有可留空") },
                supportingText = { Row(modifier = Modifier.fillMaxWidth()) { if (count > 0) { Spacer(modifier = Modifier.weight(1f)); Text(text = count.toString(), color = TextSecondary) } } },
                maxLines = 9,
                minLines = 4,
            )
            
            Text("添加附件", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text("每张图片最多 ${FeedbackAttachment.IMAGE.maxMb} MB，每段视频最多 ${FeedbackAttachment.VIDEO.maxMb} MB", color = TextSecondary, fontSize = 12.sp)
            
            val images = imageValues.value
            val video = videoValue.value
            // Picking is offered only when neither a send nor an attachment check is running; each
            // button then adds its own capacity test.
            val canChooseBase = !sending.value && !checkingAttachments.value
            // Both openers receive the same two launchers and the same galleryExplained and
            // pendingGalleryVideo holders, so they share that state.
            val chooseImage = OpenImageGallery(videoPicker, imagePicker, context, galleryExplained, pendingGalleryVideo)
            val chooseVideo = OpenVideoGallery(videoPicker, imagePicker, context, galleryExplained, pendingGalleryVideo)
            
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Enabled while fewer than FEEDBACK_IMAGE_LIMIT images are held. For example, with
                // a limit of 3, two images leave it enabled and three disable it.
                AttachmentButton("图片 " + images.size + "/3", false, canChooseBase && images.size < FEEDBACK_IMAGE_LIMIT, modifier = Modifier.weight(1f), onClick = chooseImage)
                // At most one video: the counter reads 0 or 1 depending on whether videoValue is
                // null, and the button turns off once a video is set.
                AttachmentButton("视频 " + (if (video == null) 0 else 1) + "/1", true, canChooseBase && video == null, modifier = Modifier.weight(1f), onClick = chooseVideo)
            }
            
            // Each stored string is parsed back into a Uri, and the row title is 1-based, so the
            // first image is labelled 图片 1.
            images.forEachIndexed { index, value ->
                val attachment = FeedbackMedia(Uri.parse(value), false)
                val onOpen = OpenImagePreview(attachment, mediaPreview)
                // While sending or checking, no remove action is built and the row receives null
                // in its place.
                val onRemove = if (sending.value || checkingAttachments.value) {
                    null
                } else {
                    // The action receives the raw stored string alongside the parsed attachment,
                    // together with imageValues, the resolver and the holders for error, request
                    // id and submission attempt.
                    RemoveImageAction(attachment, didAttemptSubmission, requestId, attachmentError, resolver, imageValues, value)
                }
                FeedbackMediaRow("图片 " + (index + 1), attachment, onOpen, onRemove)
            }
            
            if (video != null) {
                val attachment = FeedbackMedia(Uri.parse(video), true)
                val onOpen = OpenVideoPreview(attachment, mediaPreview)
                // Same gating as image removal: no clear action exists while a send or check is
                // running.
                val onRemove = if (sending.value || checkingAttachments.value) {
                    null
                } else {
                    // Unlike image removal, the clear action is given videoValue but no raw
                    // string, since only one video can be held.
                    ClearVideoAction(attachment, didAttemptSubmission, requestId, attachmentError, resolver, videoValue)
                }
                FeedbackMediaRow("视频", attachment, onOpen, onRemove)
            }
            
            // The checking notice and the error line are independent, so both can show at once.
            if (checkingAttachments.value) Text("正在检查附件…", color = TextSecondary, fontSize = 12.sp)
            attachmentError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            Text("每位用户每天可提交 2 次", color = TextSecondary, fontSize = 12.sp)
            
            val compositionEnabled = !sending.value && !checkingAttachments.value
            // Submission also needs a non-blank description: text made only of spaces or newlines
            // leaves the button disabled, as does a running send or check.
            val canSubmit = compositionEnabled && !text.value.isBlank()
            // Receives every holder involved in sending, along with the scope, repository, inbox,
            // context and resolver; it is rebuilt on each recomposition.
            val submit = SubmitFeedbackAction(scope, sending, checkingAttachments, text, attachmentError, didAttemptSubmission, imageValues, videoValue, requestId, preparingAttachments, repository, inbox, context, resolver, showReceipt)
            
            Button(
                onClick = submit,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = canSubmit,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlueDark),
            ) {
                // The label is drawn from preparingAttachments and sending, so it can differ
                // between those phases.
                FeedbackSubmitLabel(preparingAttachments, sending)
            }
        }
    }
}

/** The feedback form drawn inside its card: the content above over the caller's state holders. */
internal fun FeedbackFormContent(
    text: MutableState<String>,
    didAttemptSubmission: MutableState<Boolean>,
    requestId: MutableState<String>,
    sending: MutableState<Boolean>,
    count: Int,
    imageValues: MutableState<ArrayList<String>>,
    checkingAttachments: MutableState<Boolean>,
    videoPicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    imagePicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    galleryExplained: MutableState<Boolean>,
    pendingGalleryVideo: MutableState<Boolean?>,
    videoValue: MutableState<String?>,
    mediaPreview: MutableState<FeedbackMedia?>,
    attachmentError: MutableState<String?>,
    resolver: ContentResolver,
    scope: CoroutineScope,
    preparingAttachments: MutableState<Boolean>,
    repository: FeedbackRepository,
    inbox: FeedbackInbox,
    showReceipt: MutableState<Boolean>,
): @Composable () -> Unit {
    // One instance is created per call of FeedbackFormContent. The returned lambda reuses it
    // across recompositions, so using different holders or a new count requires calling this
    // function again.
    val content = FeedbackAttachmentsContent(
        text, didAttemptSubmission, requestId, sending, count, imageValues, checkingAttachments,
        videoPicker, imagePicker, context, galleryExplained, pendingGalleryVideo, videoValue,
        mediaPreview, attachmentError, resolver, scope, preparingAttachments, repository, inbox,
        showReceipt,
    )
    // Each invocation of the lambda redraws from the holders' current values, not from values
    // captured here.
    return { content.Content() }
}
