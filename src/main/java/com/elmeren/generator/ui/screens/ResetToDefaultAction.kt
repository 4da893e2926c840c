package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Holds every draft state holder so the reset can be passed as a plain no-argument callback. The
 * holders are captured once, at construction. Each call works on those same objects, so this
 * instance must be rebuilt if any holder is replaced.
 */
internal class ResetToDefaultAction(
    private val draft: CallGenerationDraft,
    private val pendingSimulationIdState: MutableState<String>,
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
    private val callGapPickerState: MutableState<CallGapPicker>,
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
    private val messageState: MutableState<String>,
    private val showGenerationSuccessState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional and must follow resetToDefault's parameter order exactly. Many
        // neighbours share the type MutableIntState, such as the duration min and max pairs,
        // repeat count and gap, or gap min and max. Swapping two of them still compiles but resets
        // the wrong field.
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
    private val isGeneratingDelegate: MutableState<Boolean>,
    private val modeDelegate: MutableIntState,
    private val intervalTextDelegate: MutableState<String>,
    private val randomIntervalDelegate: MutableState<Boolean>,
    private val intervalUnitDelegate: MutableState<SmsIntervalUnit>,
    private val intervalMinDelegate: MutableIntState,
    private val intervalMaxDelegate: MutableIntState,
    private val showIntervalSheetDelegate: MutableState<Boolean>,
    private val explicitSlotDelegate: MutableState<Int?>,
    private val smsDirectionDelegate: MutableIntState,
    private val smsBodyDelegate: MutableState<String>,
    private val smsTimeOptionDelegate: MutableIntState,
    private val customSmsTimeMsDelegate: MutableLongState,
    private val sendStatusDelegate: MutableIntState,
    private val messageDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Holders, not values, are forwarded, so the reset writes straight into the live form
        // state. Phone number, contact name and progress counters are not handed to it, so this
        // call cannot reset them.
        resetToDefault(
            recipients,
            isGeneratingDelegate,
            modeDelegate,
            intervalTextDelegate,
            randomIntervalDelegate,
            intervalUnitDelegate,
            intervalMinDelegate,
            intervalMaxDelegate,
            showIntervalSheetDelegate,
            explicitSlotDelegate,
            smsDirectionDelegate,
            smsBodyDelegate,
            smsTimeOptionDelegate,
            customSmsTimeMsDelegate,
            sendStatusDelegate,
            messageDelegate,
        )
    }
}
