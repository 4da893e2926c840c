/*
 * Packs the generation screen's inputs into one no-argument callback that accepts the audit notice
 * and then starts generation. Each call records acceptance with SmsGenerationAudit.accept, passes
 * false to setShowAuditNotice for the notice state, and then hands every constructor value to
 * onGenerateClick. The Compose state holders are passed by reference, so onGenerateClick works on
 * the same holders the caller supplied. batchRecipients, smsBlocked and selectedSlot are values
 * fixed when the action is built, so a new action is needed to pick up changed ones.
 */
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
    private val showAuditNoticeState: MutableState<Boolean>,
    private val navController: androidx.navigation.NavController,
    private val scope: CoroutineScope,
    private val isGeneratingState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val batchRecipients: List<BatchContact>,
    private val smsBlocked: Boolean,
    private val onBlockedChange: (Boolean) -> Unit,
    private val modeState: MutableIntState,
    private val phoneNumberState: MutableState<String>,
    private val showRestrictionState: MutableState<Boolean>,
    private val contactNameState: MutableState<String>,
    private val randomIntervalState: MutableState<Boolean>,
    private val intervalMinState: MutableIntState,
    private val intervalMaxState: MutableIntState,
    private val intervalTextState: MutableState<String>,
    private val intervalUnitState: MutableState<SmsIntervalUnit>,
    private val smsTimeOptionState: MutableIntState,
    private val customSmsTimeMsState: MutableLongState,
    private val selectedSlot: Int,
    private val showSimExplanationState: MutableState<Boolean>,
    private val slotsState: MutableState<List<Int>>,
    private val showDefaultSmsRationaleDialogState: MutableState<Boolean>,
    private val showWriteContactsExplanationState: MutableState<Boolean>,
    private val smsBodyState: MutableState<String>,
    private val smsDirectionState: MutableIntState,
    private val sendStatusState: MutableIntState,
    private val generationTotalState: MutableIntState,
    private val progressState: MutableIntState,
    private val recordsRequestedState: MutableIntState,
    private val recordsWrittenState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Runs first, so acceptance is recorded before the notice state changes or onGenerateClick
        // runs.
        SmsGenerationAudit.accept(context)
        setShowAuditNotice(showAuditNoticeState, false)
        // Arguments follow onGenerateClick's parameter order, not the constructor's.
        // showAuditNoticeState, second in the constructor, goes after showRestrictionState here,
        // so a new parameter must be placed to match that signature. By this point false has
        // already been passed for the notice state.
        onGenerateClick(
            context,
            navController,
            scope,
            isGeneratingState,
            messageState,
            batchRecipients,
            smsBlocked,
            onBlockedChange,
            modeState,
            phoneNumberState,
            showRestrictionState,
            showAuditNoticeState,
            contactNameState,
            randomIntervalState,
            intervalMinState,
            intervalMaxState,
            intervalTextState,
            intervalUnitState,
            smsTimeOptionState,
            customSmsTimeMsState,
            selectedSlot,
            showSimExplanationState,
            slotsState,
            showDefaultSmsRationaleDialogState,
            showWriteContactsExplanationState,
            smsBodyState,
            smsDirectionState,
            sendStatusState,
            generationTotalState,
            progressState,
            recordsRequestedState,
            recordsWrittenState,
        )
    }
}
