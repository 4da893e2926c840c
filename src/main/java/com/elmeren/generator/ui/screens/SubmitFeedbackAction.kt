/*
 * Runs the feedback send flow: SubmitFeedbackAction captures the screen's state holders and passes
 * them all to submit. submit blocks repeat sends, raises the busy flags and launches a coroutine
 * that calls repository.submit. The trailing lambda clears preparingAttachments when the
 * repository invokes it, which moves the label from compressing to uploading. The result or
 * exception then either resets the form or sets an error message.
 */
package com.elmeren.generator.ui.screens

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.FEEDBACK_DAILY_LIMIT
import com.elmeren.generator.data.FeedbackAttachmentTooLarge
import com.elmeren.generator.data.FeedbackCompressionFailed
import com.elmeren.generator.data.FeedbackInbox
import com.elmeren.generator.data.FeedbackRepository
import com.elmeren.generator.data.FeedbackSubmissionResult
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubmitFeedbackAction(
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val checkingAttachments: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val attachmentError: MutableState<String?>,
    private val didAttemptSubmission: MutableState<Boolean>,
    private val imageValues: MutableState<ArrayList<String>>,
    private val videoValue: MutableState<String?>,
    private val requestId: MutableState<String>,
    private val preparingAttachments: MutableState<Boolean>,
    private val repository: FeedbackRepository,
    private val inbox: FeedbackInbox,
    private val context: Context,
    private val resolver: ContentResolver,
    private val showReceipt: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        submit(
            scope,
            sending,
            checkingAttachments,
            text,
            attachmentError,
            didAttemptSubmission,
            imageValues,
            videoValue,
            requestId,
            preparingAttachments,
            repository,
            inbox,
            context,
            resolver,
            showReceipt,
        )
    }
}

/**
 * Sends the form once: attachments are compressed first, then uploaded. On success the form is
 * emptied, its media grants given back, the inbox told and the receipt shown; otherwise the form
 * stays as it was and the reason is shown under the attachments.
 */
internal fun submit(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    checkingAttachments: MutableState<Boolean>,
    text: MutableState<String>,
    attachmentError: MutableState<String?>,
    didAttemptSubmission: MutableState<Boolean>,
    imageValues: MutableState<ArrayList<String>>,
    videoValue: MutableState<String?>,
    requestId: MutableState<String>,
    preparingAttachments: MutableState<Boolean>,
    repository: FeedbackRepository,
    inbox: FeedbackInbox,
    context: Context,
    resolver: ContentResolver,
    showReceipt: MutableState<Boolean>,
) {
    // sending is set to true before launch, so a later call returns here even before the coroutine
    // starts.
    if (sending.value || checkingAttachments.value) return
    // Snapshot of the attachment strings taken before upload. For example, two images and no video
    // give two entries; only these are released on success.
    val media = imageValues.value + listOfNotNull(videoValue.value)
    sending.value = true
    preparingAttachments.value = true
    attachmentError.value = null
    didAttemptSubmission.value = true
    scope.launch {
        try {
            // The same request id is sent on every retry after a failure, because a fresh UUID
            // replaces it only after SENT.
            val result = repository.submit(
                requestId.value,
                text.value,
                imageValues.value.map(Uri::parse),
                videoValue.value?.let(Uri::parse),
            ) { preparingAttachments.value = false }
            when (result) {
                FeedbackSubmissionResult.SENT -> {
                    media.forEach { release(resolver, Uri.parse(it)) }
                    text.value = ""
                    imageValues.value = ArrayList()
                    videoValue.value = null
                    didAttemptSubmission.value = false
                    requestId.value = UUID.randomUUID().toString()
                    inbox.submitted()
                    showReceipt.value = true
                }
                FeedbackSubmissionResult.DAILY_LIMIT ->
                    attachmentError.value = "今天已提交 $FEEDBACK_DAILY_LIMIT 次反馈，请明天再试"
                FeedbackSubmissionResult.SERVICE_UNAVAILABLE ->
                    attachmentError.value = "反馈服务暂不可用，请稍后再试"
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The two attachment exceptions show their own message, and a null message clears the
            // error. Any other exception gets the generic network text.
            attachmentError.value = when (error) {
                is FeedbackAttachmentTooLarge, is FeedbackCompressionFailed -> error.message
                else -> "提交失败，请检查网络后重试"
            }
        } finally {
            // Runs on success, failure and cancellation, so both busy flags drop even if the
            // repository never invoked the lambda.
            sending.value = false
            preparingAttachments.value = false
        }
    }
}
