package com.elmeren.generator.ui.screens

import android.content.ContentResolver
import android.content.Context
import androidx.compose.runtime.MutableState
import com.elmeren.generator.data.FeedbackInbox
import com.elmeren.generator.data.FeedbackRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the screen's states and services so a click can run a plain function object. Several are
 * MutableState so submit can write them back.
 */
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
    /**
     * Forwards every field to submit in constructor order. Checks no flag such as sending before
     * the call.
     */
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
