/*
 * Bundles two reset actions as () -> Unit objects, one for the call-generation form and one for
 * the SMS form. Each class only stores the state holders it receives. When invoked, it forwards
 * all of them to a private resetToDefault overload, which writes fixed values into every holder.
 * Kotlin picks the overload by argument types: the call action passes a CallGenerationDraft first,
 * and the SMS action passes GenerationRecipients first. Nothing is read back, so each call
 * overwrites whatever the user had entered.
 */
package com.elmeren.generator.ui.screens

import android.os.Bundle
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Holds the call form's state holder objects themselves, so invoking it writes into the same
 * holders the screen reads.
 */
internal class ResetToDefaultAction(
    private val draft: CallGenerationDraft,
    private val pendingSimulationIdState: MutableState<String?>,
    private val callTypeState: MutableIntState,
    private val batchModeState: MutableIntState,
    private val answeredState: MutableIntState,
    private val simulateCallUiState: MutableIntState,
    private val remindIncomingState: MutableIntState,
    private val simulateRingState: MutableIntState,
    private val simulateVibrateState: MutableIntState,
    private val repeatCountState: MutableIntState,
    private val repeatGapMinutesState: MutableIntState,
    private val batchGapState: MutableIntState,
    private val gapUnitState: MutableState<CallGapUnit>,
    private val gapMinState: MutableIntState,
    private val gapMaxState: MutableIntState,
    private val callGapPickerState: MutableState<CallGapPicker?>,
    private val recipients: GenerationRecipients,
    private val callLocationState: MutableState<String>,
    private val callTimeOptionState: MutableIntState,
    private val customCallTimeMsState: MutableLongState,
    private val manualSimChoiceState: MutableState<Boolean>,
    private val simCardState: MutableIntState,
    private val durationOptionState: MutableIntState,
    private val showCustomDurationSheetState: MutableState<Boolean>,
    private val durationUseSecState: MutableState<Boolean>,
    private val durationUseMinState: MutableState<Boolean>,
    private val durationUseHourState: MutableState<Boolean>,
    private val durationSecMinState: MutableIntState,
    private val durationSecMaxState: MutableIntState,
    private val durationMinMinState: MutableIntState,
    private val durationMinMaxState: MutableIntState,
    private val durationHourMinState: MutableIntState,
    private val durationHourMaxState: MutableIntState,
    private val durationPickerTabState: MutableIntState,
    private val messageState: MutableState<String?>,
    private val showGenerationSuccessState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Arguments follow the parameter order. Most share the type MutableIntState or
        // MutableState<Boolean>, so swapping two still compiles but resets the wrong field.
        resetToDefault(
            draft,
            pendingSimulationIdState,
            callTypeState,
            batchModeState,
            answeredState,
            simulateCallUiState,
            remindIncomingState,
            simulateRingState,
            simulateVibrateState,
            repeatCountState,
            repeatGapMinutesState,
            batchGapState,
            gapUnitState,
            gapMinState,
            gapMaxState,
            callGapPickerState,
            recipients,
            callLocationState,
            callTimeOptionState,
            customCallTimeMsState,
            manualSimChoiceState,
            simCardState,
            durationOptionState,
            showCustomDurationSheetState,
            durationUseSecState,
            durationUseMinState,
            durationUseHourState,
            durationSecMinState,
            durationSecMaxState,
            durationMinMinState,
            durationMinMaxState,
            durationHourMinState,
            durationHourMaxState,
            durationPickerTabState,
            messageState,
            showGenerationSuccessState,
        )
    }
}

/** Resets the form to its defaults. */
internal class ResetSmsFormToDefaultAction(
    private val recipients: GenerationRecipients,
    private val isGeneratingState: MutableState<Boolean>,
    private val modeState: MutableIntState,
    private val intervalTextState: MutableState<String>,
    private val randomIntervalState: MutableState<Boolean>,
    private val intervalUnitState: MutableState<SmsIntervalUnit>,
    private val intervalMinState: MutableIntState,
    private val intervalMaxState: MutableIntState,
    private val showIntervalSheetState: MutableState<Boolean>,
    private val explicitSlotState: MutableState<Int?>,
    private val smsDirectionState: MutableIntState,
    private val smsBodyState: MutableState<String>,
    private val smsTimeOptionState: MutableIntState,
    private val customSmsTimeMsState: MutableLongState,
    private val sendStatusState: MutableIntState,
    private val messageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Resolves to the SMS overload because its first argument is GenerationRecipients rather
        // than CallGenerationDraft.
        resetToDefault(
            recipients,
            isGeneratingState,
            modeState,
            intervalTextState,
            randomIntervalState,
            intervalUnitState,
            intervalMinState,
            intervalMaxState,
            showIntervalSheetState,
            explicitSlotState,
            smsDirectionState,
            smsBodyState,
            smsTimeOptionState,
            customSmsTimeMsState,
            sendStatusState,
            messageState,
        )
    }
}

/**
 * Puts every holder back to its CallGenerationDraft default, clears the recipients, the recording
 * choice and the resume flags, and closes the open picker, sheet and success dialog.
 */
private fun resetToDefault(
    draft: CallGenerationDraft,
    pendingSimulationId: MutableState<String?>,
    callType: MutableIntState,
    batchMode: MutableIntState,
    answered: MutableIntState,
    simulateCallUi: MutableIntState,
    remindIncoming: MutableIntState,
    simulateRing: MutableIntState,
    simulateVibrate: MutableIntState,
    repeatCount: MutableIntState,
    repeatGapMinutes: MutableIntState,
    batchGap: MutableIntState,
    gapUnit: MutableState<CallGapUnit>,
    gapMin: MutableIntState,
    gapMax: MutableIntState,
    callGapPicker: MutableState<CallGapPicker?>,
    recipients: GenerationRecipients,
    callLocation: MutableState<String>,
    callTimeOption: MutableIntState,
    customCallTimeMs: MutableLongState,
    manualSimChoice: MutableState<Boolean>,
    simCard: MutableIntState,
    durationOption: MutableIntState,
    showCustomDurationSheet: MutableState<Boolean>,
    durationUseSec: MutableState<Boolean>,
    durationUseMin: MutableState<Boolean>,
    durationUseHour: MutableState<Boolean>,
    durationSecMin: MutableIntState,
    durationSecMax: MutableIntState,
    durationMinMin: MutableIntState,
    durationMinMax: MutableIntState,
    durationHourMin: MutableIntState,
    durationHourMax: MutableIntState,
    durationPickerTab: MutableIntState,
    message: MutableState<String?>,
    showGenerationSuccess: MutableState<Boolean>,
) {
    // Apart from recipients.clear(), every line writes a fixed constant, so the result never
    // depends on the holders' previous values.
    pendingSimulationId.value = null
    callType.intValue = 0
    batchMode.intValue = 0
    answered.intValue = 0
    // simulateCallUi resets to 1, while the neighbouring option indices reset to 0.
    simulateCallUi.intValue = 1
    remindIncoming.intValue = 0
    simulateRing.intValue = 0
    simulateVibrate.intValue = 0
    repeatCount.intValue = 0
    repeatGapMinutes.intValue = 1
    batchGap.intValue = 0
    // Unit and bounds are written directly, not through CallGapUnitChanged, so no limit clamping
    // runs here. The pair still keeps lower 10 ≤ upper 60, the same ordering CallGapLowerChanged
    // and CallGapUpperChanged maintain.
    gapUnit.value = CallGapUnit.SECONDS
    gapMin.intValue = 10
    gapMax.intValue = 60
    callGapPicker.value = null
    // Empties the call recipients through clear(), whereas the SMS overload only replaces batch
    // with an empty list.
    recipients.clear()
    callLocation.value = ""
    callTimeOption.intValue = 0
    // Writes -1L, the same value the SMS overload puts into customSmsTimeMs.
    customCallTimeMs.longValue = -1L
    manualSimChoice.value = false
    simCard.intValue = 0
    durationOption.intValue = 0
    showCustomDurationSheet.value = false
    // Only the seconds range is switched on after a reset; the minute and hour flags go off,
    // though their ranges are still reset below.
    durationUseSec.value = true
    durationUseMin.value = false
    durationUseHour.value = false
    // Each min/max pair resets with min ≤ max: seconds 10..60, minutes 0..10, hours 0..1.
    durationSecMin.intValue = 10
    durationSecMax.intValue = 60
    durationMinMin.intValue = 0
    durationMinMax.intValue = 10
    durationHourMin.intValue = 0
    durationHourMax.intValue = 1
    durationPickerTab.intValue = 0
    // Writes null here, whereas the SMS overload writes an empty string because its message holder
    // is non-nullable.
    message.value = null
    showGenerationSuccess.value = false
    // The draft's own holders are reset last. They live on the draft object rather than being
    // passed one by one, so a new draft field needs its own line here.
    draft.continueAfterPhonePermission.value = false
    draft.resumeGeneration.value = false
    // Both counters go to 0 together, so written and requested read 0 of 0 after a reset.
    draft.writtenCalls.intValue = 0
    draft.requestedCalls.intValue = 0
    draft.simulationUnavailable.value = false
    // A new empty Bundle is created on every reset, so no Bundle instance carries over from one
    // reset to the next.
    draft.recordingSelection.value = Bundle()
}

/** Puts the SMS form back to its SmsGenerationDraft defaults and empties the batch. */
private fun resetToDefault(
    recipients: GenerationRecipients,
    isGenerating: MutableState<Boolean>,
    mode: MutableIntState,
    intervalText: MutableState<String>,
    randomInterval: MutableState<Boolean>,
    intervalUnit: MutableState<SmsIntervalUnit>,
    intervalMin: MutableIntState,
    intervalMax: MutableIntState,
    showIntervalSheet: MutableState<Boolean>,
    explicitSlot: MutableState<Int?>,
    smsDirection: MutableIntState,
    smsBody: MutableState<String>,
    smsTimeOption: MutableIntState,
    customSmsTimeMs: MutableLongState,
    sendStatus: MutableIntState,
    message: MutableState<String>,
) {
    // Only batch is written; unlike the call overload, recipients.clear() is not called.
    recipients.batch.value = emptyList()
    isGenerating.value = false
    mode.intValue = 0
    // The interval is kept as text with "10", separate from the integer random range below.
    intervalText.value = "10"
    randomInterval.value = false
    intervalUnit.value = SmsIntervalUnit.SECONDS
    // The random range resets to 0..60, keeping min ≤ max.
    intervalMin.intValue = 0
    intervalMax.intValue = 60
    showIntervalSheet.value = false
    // explicitSlot is nullable and resets to null rather than to a slot number.
    explicitSlot.value = null
    // smsDirection resets to 1, unlike the other option indices here, which reset to 0.
    smsDirection.intValue = 1
    smsBody.value = ""
    smsTimeOption.intValue = 0
    // Writes -1L, matching the call overload's customCallTimeMs reset.
    customSmsTimeMs.longValue = -1L
    sendStatus.intValue = 0
    message.value = ""
}
