package com.elmeren.generator.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.elmeren.generator.data.BatchContact
import com.elmeren.generator.data.SmsGenerationAudit

import kotlinx.coroutines.CoroutineScope

/** Accepts the audit notice, hides it and starts generation. */
internal class GenerateClickAction(
    private val context: Context,
    private val showAuditNoticeDelegate: MutableState<Boolean>,
    private val navController: androidx.navigation.NavController,
    private val scope: CoroutineScope,
    private val isGeneratingDelegate: MutableState<Boolean>,
    private val messageDelegate: MutableState<String>,
    private val batchRecipients: List<BatchContact>,
    private val smsBlocked: Boolean,
    private val onBlockedChange: (Boolean) -> Unit,
    private val modeDelegate: MutableIntState,
    private val phoneNumberDelegate: MutableState<String>,
    private val showRestrictionDelegate: MutableState<Boolean>,
    private val contactNameDelegate: MutableState<String>,
    private val randomIntervalDelegate: MutableState<Boolean>,
    private val intervalMinDelegate: MutableIntState,
    private val intervalMaxDelegate: MutableIntState,
    private val intervalTextDelegate: MutableState<String>,
    private val intervalUnitDelegate: MutableState<SmsIntervalUnit>,
    private val smsTimeOptionDelegate: MutableIntState,
    private val customSmsTimeMsDelegate: MutableLongState,
    private val selectedSlot: Int,
    private val showSimExplanationDelegate: MutableState<Boolean>,
    private val slotsDelegate: MutableState<List<Int>>,
    private val showDefaultSmsRationaleDialogDelegate: MutableState<Boolean>,
    private val showWriteContactsExplanationDelegate: MutableState<Boolean>,
    private val smsBodyDelegate: MutableState<String>,
    private val smsDirectionDelegate: MutableIntState,
    private val sendStatusDelegate: MutableIntState,
    private val generationTotalDelegate: MutableIntState,
    private val progressDelegate: MutableIntState,
    private val recordsRequestedDelegate: MutableIntState,
    private val recordsWrittenDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Recorded first, so the acceptance is stored before generation begins, even if
        // onGenerateClick returns early or throws.
        SmsGenerationAudit.accept(context)
        // Hidden before generation starts. The same holder is also passed on below, so
        // onGenerateClick can still read or set it.
        setShowAuditNotice(showAuditNoticeDelegate, false)
        // Form fields go in as state holders rather than values, so onGenerateClick reads the
        // current input and writes progress, counts and messages straight back to the screen.
        // selectedSlot and smsBlocked are plain values, fixed when this action was built, so a
        // later change to them is not seen here.
        onGenerateClick(
            context,
            navController,
            scope,
            isGeneratingDelegate,
            messageDelegate,
            batchRecipients,
            smsBlocked,
            onBlockedChange,
            modeDelegate,
            phoneNumberDelegate,
            showRestrictionDelegate,
            showAuditNoticeDelegate,
            contactNameDelegate,
            randomIntervalDelegate,
            intervalMinDelegate,
            intervalMaxDelegate,
            intervalTextDelegate,
            intervalUnitDelegate,
            smsTimeOptionDelegate,
            customSmsTimeMsDelegate,
            selectedSlot,
            showSimExplanationDelegate,
            slotsDelegate,
            showDefaultSmsRationaleDialogDelegate,
            showWriteContactsExplanationDelegate,
            smsBodyDelegate,
            smsDirectionDelegate,
            sendStatusDelegate,
            generationTotalDelegate,
            progressDelegate,
            recordsRequestedDelegate,
            recordsWrittenDelegate,
        )
    }
}
